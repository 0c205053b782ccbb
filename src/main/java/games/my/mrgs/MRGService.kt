package games.my.mrgs

/**
 * The service's one instance; screens that need a started service check isInitialized.
 */
class MRGService private constructor() {
    @Volatile
    var isInitialized: Boolean = false
        private set

    fun initialize() {
        isInitialized = true
    }

    companion object {
        private val instance = MRGService()

        @JvmStatic
        fun getInstance(): MRGService = instance
    }
}
