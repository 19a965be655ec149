package com.selrolix.mdk.sensor;

import io.ktor.http.HttpStatusCode;

/**
 * Pairs a ktor HttpStatusCode with the body of the X-Metadata header (null when absent). Both are
 * fixed at construction.
 */
public final class HttpStatusResult {
   public final HttpStatusCode status;
   public final String body;

   public HttpStatusResult(HttpStatusCode status, String body) {
      this.status = status;
      this.body = body;
   }
}
