package unnamed;

/**
 * Engine defaults.
 */
final class EngineConfig
{
    // Frame delay until applySettings sets it from Settings.difficulty (default 3).
    static int getDefaultFrameDelay()
    {
        return 3;
    }
}
