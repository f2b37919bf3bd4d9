/*
 * Chooses a text size: maxSize when fit is off. Otherwise min(maxSize, boxHeight), shrunk to fit
 * boxWidth, floored at 1; e.g. 4, 5, 3, 2 gives 2.5.
 */
package io.github.sylelor.wirelessautomate.client.tv;

public final class TvFit {
   private TvFit() {
   }

   public static float size(float maxSize, float boxWidth, float boxHeight, float widthAtSizeOne, boolean fit) {
      if (!fit) {
         return maxSize;
      } else {
         float size = Math.min(maxSize, boxHeight);
         if (widthAtSizeOne > 0.0F && widthAtSizeOne * size > boxWidth) {
            size = boxWidth / widthAtSizeOne;
         }

         return Math.max(1.0F, size);
      }
   }
}
