/*
 * Renders one tutorial page from the arguments the activity's adapter supplies: a title and a
 * subtitle string id, and up to three stacked drawable ids. The text area is painted in the
 * network's primary colour and the middle image layer is tinted with the matching colour filter.
 * The third layer is filled in only when an id for it was passed.
 */
package com.syvavia.Login;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvavia.App.CustomNetworkValues;
import com.syvavia.eko.R;
import com.syvavia.eko.Utils.ColorFilters;

public class TutorialFragment extends Fragment {
    private static final String TAG = "TUTORIAL_ACTIVITY";

    /**
     * Argument keys shared with the adapter in TutorialActivity; despite the intent prefix they
     * are read from the fragment's arguments Bundle.
     */
    public static final String INTENT_EXTRA_TITLE_RES_ID = "com.syvavia.eko.title";
    public static final String INTENT_EXTRA_SUBTITLE_RES_ID = "com.syvavia.eko.subtitle";
    public static final String INTENT_EXTRA_LAYER_0_RES_ID = "com.syvavia.eko.layer0";
    public static final String INTENT_EXTRA_LAYER_1_RES_ID = "com.syvavia.eko.layer1";
    public static final String INTENT_EXTRA_LAYER_2_RES_ID = "com.syvavia.eko.layer2";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        Bundle args = getArguments();

        View textContainer = rootView.findViewById(R.id.textContainer);
        textContainer.setBackgroundColor(CustomNetworkValues.PrimaryColor());

        TextView title = (TextView) rootView.findViewById(R.id.title);
        // The title and subtitle ids must be present, since the default 0 names no string
        // resource.
        title.setText(getString(args.getInt(INTENT_EXTRA_TITLE_RES_ID, 0)));

        TextView subtitle = (TextView) rootView.findViewById(R.id.subtitle);
        subtitle.setText(getString(args.getInt(INTENT_EXTRA_SUBTITLE_RES_ID, 0)));

        ImageView layer0 = (ImageView) rootView.findViewById(R.id.layer0);
        ImageView layer1 = (ImageView) rootView.findViewById(R.id.layer1);
        ImageView layer2 = (ImageView) rootView.findViewById(R.id.layer2);
        layer0.setImageResource(args.getInt(INTENT_EXTRA_LAYER_0_RES_ID, 0));
        layer1.setImageResource(args.getInt(INTENT_EXTRA_LAYER_1_RES_ID, 0));
        layer1.setColorFilter(ColorFilters.PrimaryColor());
        int layer2resId = args.getInt(INTENT_EXTRA_LAYER_2_RES_ID, 0);
        // Zero means no third layer was passed, which holds for every page except the first; the
        // view's visibility is then left as the layout defines it.
        if (layer2resId != 0) {
            layer2.setVisibility(View.VISIBLE);
            layer2.setImageResource(layer2resId);
        }
        return rootView;
    }
}
