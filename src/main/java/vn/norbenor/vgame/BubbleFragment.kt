package vn.norbenor.vgame

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.fragment.app.Fragment

/**
 * Bubble tab: the switches the accessibility service reads before it starts the overlay, and the
 * local AI settings.
 */
class BubbleFragment : Fragment(R.layout.fragment_bubble) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val ctx = requireContext()
        // A running overlay is stopped so that the next scan starts it with the new choice.
        val restartOverlay = { OverlayService.stopIfRunning(ctx) }
        view.findViewById<CompoundButton>(R.id.switchOverlay)
            .bindPref(ctx.getSharedPreferences("vgame_prefs", Context.MODE_PRIVATE), "overlay_enabled", true, restartOverlay)
        view.findViewById<CompoundButton>(R.id.switchCultivationBubble)
            .bindPref(ctx.getSharedPreferences("vgame_overlay", Context.MODE_PRIVATE), "cultivation_bubble_enabled", false, restartOverlay)
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().replace(R.id.fragmentContainer, AiSettingsFragment()).commit()
        }
    }
}
