/*
 * Retrofit endpoint that posts one image as the multipart part "file" and emits the server's
 * upload result as an Observable.
 */
package com.syvavia.api;

import com.syvavia.api.dto.ImageUploadResult;

import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.mime.TypedFile;

import rx.Observable;

public interface EkoApi {
  @Multipart
  @POST("/file/upload-image") Observable<ImageUploadResult> uploadImage(@Part("file") TypedFile file);
}
