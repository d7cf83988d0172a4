/*
 * Abstract base type for ValueAnimator update listeners; it adds no members.
 */
package ir.torravel.prestashop.Classes;

import android.animation.ValueAnimator;

abstract class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
}
