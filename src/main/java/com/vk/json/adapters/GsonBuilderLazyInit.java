/*
 * Supplies GsonFactory's builderHolder, as a Kotlin no-argument lambda, with a newly built
 * GsonBuilder that has every model adapter registered through GsonFactory.builderOf.
 */
package com.vk.json.adapters;

import com.google.gson.GsonBuilder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class GsonBuilderLazyInit extends Lambda implements Function0 {
   public static final GsonBuilderLazyInit INSTANCE = new GsonBuilderLazyInit();

   public final GsonBuilder getGsonBuilder() {
      return GsonFactory.builderOf(GsonFactory.INSTANCE);
   }

   @Override
   public Object invoke() {
      return this.getGsonBuilder();
   }

   GsonBuilderLazyInit() {
      super(0);
   }
}
