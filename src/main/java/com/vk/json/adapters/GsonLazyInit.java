/*
 * Supplies GsonFactory's gsonHolder, as a Kotlin no-argument lambda, with a Gson created from the
 * shared builder that getGsonBuilder returns, building that builder first if needed.
 */
package com.vk.json.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonLazyInit extends Lambda implements Function0 {
   public static final GsonLazyInit INSTANCE = new GsonLazyInit();

   public final Gson getGson() {
      GsonBuilder builder = GsonFactory.INSTANCE.getGsonBuilder();
      return builder.create();
   }

   @Override
   public Object invoke() {
      return this.getGson();
   }

   GsonLazyInit() {
      super(0);
   }
}
