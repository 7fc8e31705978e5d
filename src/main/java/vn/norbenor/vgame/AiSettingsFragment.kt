package vn.norbenor.vgame

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment

class AiSettingsFragment : Fragment(R.layout.fragment_ai_settings) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fields are refilled from the stored config each time the view is created.
        val cfg = LocalAiConfig.load(requireContext())
        val groq = view.findViewById<EditText>(R.id.etLocalGroqKey)
        val gemini = view.findViewById<EditText>(R.id.etLocalGeminiKey)
        val model = view.findViewById<EditText>(R.id.etLocalAiModel)
        val prompt = view.findViewById<EditText>(R.id.etLocalAiPrompt)
        groq.setText(cfg.groqKey)
        gemini.setText(cfg.geminiKey)
        model.setText(cfg.model)
        prompt.setText(cfg.prompt)
        view.findViewById<View>(R.id.btnSaveLocalAi).setOnClickListener {
            // save trims the field text; empty key fields are stored as empty strings, and a blank
            // model or prompt as its default.
            LocalAiConfig.save(requireContext(), LocalAiConfig.Config(groq.text.toString(), gemini.text.toString(), model.text.toString(), prompt.text.toString()))
            Toast.makeText(requireContext(), "Đã lưu cấu hình AI trên máy", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<View>(R.id.btnClearLocalAi).setOnClickListener {
            // Stored keys become empty; model and prompt keep what is stored. Only the key fields
            // are cleared on screen, so a later Save stores whatever model and prompt text is
            // still shown.
            LocalAiConfig.save(requireContext(), LocalAiConfig.load(requireContext()).copy(groqKey = "", geminiKey = ""))
            groq.setText(""); gemini.setText("")
            Toast.makeText(requireContext(), "Đã xóa key AI trên máy", Toast.LENGTH_SHORT).show()
        }
    }
}
