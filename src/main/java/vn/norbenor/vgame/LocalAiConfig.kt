/*
 * Stores and restores two keys, a model name and a prompt in a private preferences file. load and
 * save both replace a blank model or prompt with its default, so callers always get a non-blank
 * model and prompt. The two keys have no fallback.
 */
package vn.norbenor.vgame

import android.content.Context

object LocalAiConfig {

    private const val PREFS = "local_ai_config"
    private const val GROQ_KEY = "groq_key"
    private const val GEMINI_KEY = "gemini_key"
    private const val MODEL = "model"
    private const val PROMPT = "prompt"

    /**
     * Used in both load and save when the stored or given model is missing or blank.
     */
    const val DEFAULT_MODEL = "qwen/qwen3.8-27b"
    const val DEFAULT_PROMPT =
        "Phân tích cụm từ tiếng Việt thành chơi chữ Việt - Anh. " +
            "Mỗi từ chọn một từ tiếng Anh có nghĩa thật và phát âm gần âm gốc. " +
            "Trả về 2 dòng từ, một Hint ngắn và một Giải hint ngắn, dễ hiểu, không giải thích dài dòng."

    data class Config(
        val groqKey: String,
        val geminiKey: String,
        val model: String,
        val prompt: String,
    )

    /**
     * getString falls back to the default only when the entry is missing. ifBlank also catches a
     * stored value made only of whitespace, e.g. "  " becomes DEFAULT_MODEL, and orEmpty covers
     * the nullable return.
     */
    fun load(context: Context): Config {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return Config(
            groqKey = prefs.getString(GROQ_KEY, "").orEmpty(),
            geminiKey = prefs.getString(GEMINI_KEY, "").orEmpty(),
            model = prefs.getString(MODEL, DEFAULT_MODEL).orEmpty().ifBlank { DEFAULT_MODEL },
            prompt = prefs.getString(PROMPT, DEFAULT_PROMPT).orEmpty().ifBlank { DEFAULT_PROMPT },
        )
    }

    /**
     * Every field is trimmed before it is written, e.g. " x " is stored as "x". apply writes to
     * disk asynchronously, but a load in the same process sees the new values at once.
     */
    fun save(context: Context, config: Config) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(GROQ_KEY, config.groqKey.trim())
            .putString(GEMINI_KEY, config.geminiKey.trim())
            .putString(MODEL, config.model.trim().ifBlank { DEFAULT_MODEL })
            .putString(PROMPT, config.prompt.trim().ifBlank { DEFAULT_PROMPT })
            .apply()
    }
}
