package com.selrolix.mdk.sensor;

import io.ktor.http.HttpStatusCode;

/**
 * Pairs a ktor HttpStatusCode with a message. Both are fixed at construction.
 */
public final class HttpStatusResult {
   public final HttpStatusCode status;
   public final String message;

   public HttpStatusResult(HttpStatusCode status, String message) {
      this.status = status;
      this.message = message;
   }
}
