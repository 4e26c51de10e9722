/*
 * Supplies the transition spec for screen changes: every switch cross-fades, with the new screen
 * fading in while the old one fades out, whatever the direction.
 */
package music.hjfggzs.top

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

import music.hjfggzs.top.ui.navigation.Screen

object MainAppTransition : (AnimatedContentTransitionScope<Screen>) -> ContentTransform {
    override fun invoke(transitionScope: AnimatedContentTransitionScope<Screen>): ContentTransform {
        return fadeIn() togetherWith fadeOut()
    }
}
