package unnamed;

// Keypad shortcut hints: each text is "key - action".
// Each row holds two variants of the same hint; an empty string means no hint.
public final class KeyHints {

    /**
     * Not instantiable. Callers index hints[row][variant] with variant 0 or 1. zoomLevels has five
     * labels, indices 0 to 4.
     */
    private KeyHints() {}

    // Each row: two hint variants. Empty string means no hint for that variant.
    public static final String[][] hints = {
        { "4 - Вниз страницы"         , "6 - Вниз страницы"      },
        { "1 - Вверх страницы"        , "4 - Вверх страницы"     },
        { "6 - Конец страницы"        , "8 - Перейти вниз"       },
        { "3 - В начало страницы"     , "2 - Перейти вверх"      },
        { "2 - Вперед"                , "9 - Вперед"             },
        { "9 - След. вкладка"         , "3 - След. вкладка"      },
        { "7 - Пред. вкладка"         , ""                        },
        { "2 - След. страница"        , "9 - След. страница"     },
        { "0 - Подсветка"             , ""                        },
        { "8 - Обновить"              , "* - Обновить"           },
        { "5 - Изменить ссылку"       , "1 - Изменить ссылку"    }
    };

    // Zoom level labels.
    public static final String[] zoomLevels = { "10%", "20%", "40%", "80%", "100%" };
}
