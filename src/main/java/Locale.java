/*
 * Holds the texts of one language, looked up by key, with the key itself as the fallback. The
 * constructor copies the pairs from the matching TEXTS row into a Hashtable and makes the new
 * object the shared current Locale, so the last one built wins. getResource then reads only that
 * table. English has just its three long texts, so each English label comes back as its own key. A
 * code that matches no entry yields an empty table, where every key stands for itself.
 */
import java.util.Hashtable;

/**
 * The texts of one language. The last Locale made is current. A key with no text of its own, such
 * as an English label or an index name, stands for itself.
 */
public class Locale {
    /**
     * SUPPORTED_LANGUAGES names each code at the same position, and TEXTS has one row for each
     * code in this order.
     */
    static final String[] SUPPORTED_LOCALES = { "en", "ru", "ar" };
    static final String[] SUPPORTED_LANGUAGES = { "English", "Русский", "العربية" };

    /**
     * Key and text pairs, one array for each of SUPPORTED_LOCALES.
     */
    static final String[][] TEXTS = { 
        { 
            "AboutText", "MobilsNavi 1.0\nA city map browser for phones.",
            "HelpText", "Keys 1-9 and the arrows move the focus box, or the cursor at the deepest level. "
            + "* and # zoom in and out. 5 goes to the next selected point, 0 and Fire show its info, "
            + "or what is under the cursor. Index lists the city's objects, Search finds them by the "
            + "start of their name, Select All marks the points on the map.",
            "LegendText", "Focus box\nCursor\nSelected point\nSelected street\nSelected district\n"
        },
        { 
            "Quit", "Выход",
            "Back", "Назад",
            "Search", "Поиск",
            "Select", "Выбрать",
            "Map", "Карта",
            "Index", "Указатель",
            "Zoom In", "Увеличить",
            "Zoom Out", "Уменьшить",
            "Settings", "Настройки",
            "Help", "Помощь",
            "About", "О программе",
            "Select All", "Выбрать все",
            "Next", "Следующий",
            "Info", "Сведения",
            "Clean", "Очистить",
            "Legend", "Легенда",
            "Save", "Сохранить",
            "Load", "Загрузить",
            "Error", "Ошибка",
            "Options", "Параметры",
            "Fast Scroll", "Быстрая прокрутка",
            "Auto zoom", "Автомасштаб",
            "Show names", "Показывать названия",
            "Blinking", "Мигание",
            "Locale", "Язык",
            "Search in", "Искать среди",
            "POIs", "Объекты",
            "Streets", "Улицы",
            "Districts", "Районы",
            "Search prefix", "Начало названия",
            "No items", "Ничего не найдено",
            "No current point", "Нет текущей точки",
            "No points selected", "Точки не выбраны",
            "Category", "Категория",
            "AboutText", "MobilsNavi 1.0\nПросмотр карты города на телефоне.",
            "HelpText", "Клавиши 1-9 и стрелки двигают рамку, а на самом подробном уровне курсор. "
            + "* и # увеличивают и уменьшают масштаб. 5 переходит к следующей выбранной точке, 0 и "
            + "Fire показывают сведения о ней или о том, что под курсором. Указатель перечисляет "
            + "объекты города, Поиск находит их по началу названия, Выбрать все отмечает точки на карте.",
            "LegendText", "Рамка\nКурсор\nВыбранная точка\nВыбранная улица\nВыбранный район\n"
        },
        { 
            "Quit", "خروج",
            "Back", "رجوع",
            "Search", "بحث",
            "Select", "اختيار",
            "Map", "الخريطة",
            "Index", "الفهرس",
            "Zoom In", "تكبير",
            "Zoom Out", "تصغير",
            "Settings", "الإعدادات",
            "Help", "مساعدة",
            "About", "حول البرنامج",
            "Select All", "اختيار الكل",
            "Next", "التالي",
            "Info", "معلومات",
            "Clean", "مسح",
            "Legend", "دليل الرموز",
            "Save", "حفظ",
            "Load", "تحميل",
            "Error", "خطأ",
            "Options", "خيارات",
            "Fast Scroll", "تمرير سريع",
            "Auto zoom", "تكبير تلقائي",
            "Show names", "إظهار الأسماء",
            "Blinking", "وميض",
            "Locale", "اللغة",
            "Search in", "البحث في",
            "POIs", "المعالم",
            "Streets", "الشوارع",
            "Districts", "الأحياء",
            "Search prefix", "بداية الاسم",
            "No items", "لا توجد عناصر",
            "No current point", "لا توجد نقطة حالية",
            "No points selected", "لم يتم اختيار نقاط",
            "Category", "الفئة",
            "AboutText", "MobilsNavi 1.0\nمتصفح خرائط المدينة للهاتف.",
            "HelpText", "المفاتيح 1-9 والأسهم تحرك إطار التركيز، أو المؤشر في المستوى الأدق. "
            + "* و # للتكبير والتصغير. 5 ينتقل إلى النقطة المختارة التالية، و 0 و Fire يعرضان "
            + "معلوماتها أو ما تحت المؤشر. الفهرس يعرض معالم المدينة، والبحث يجدها ببداية اسمها، "
            + "واختيار الكل يعلّم النقاط على الخريطة.",
            "LegendText", "إطار التركيز\nالمؤشر\nنقطة مختارة\nشارع مختار\nحي مختار\n"
        }
    };

    /**
     * Set by every constructor call rather than by a separate step.
     */
    static Locale current;

    String language;
    /**
     * Filled once in the constructor; a key repeated within a row keeps its last text.
     */
    Hashtable texts = new Hashtable();

    /**
     * language is stored as given, even when it matches no supported code.
     */
    Locale(String language) { 
        this.language = language;
        // A linear scan over the codes; when nothing matches, texts stays empty rather than
        // failing.
        for (int i = 0; i < SUPPORTED_LOCALES.length; i++) { 
            if (SUPPORTED_LOCALES[i].equals(language)) { 
                // Rows alternate key and text, so j steps by two; a row of odd length would make
                // TEXTS[i][j + 1] throw ArrayIndexOutOfBoundsException.
                for (int j = 0; j < TEXTS[i].length; j += 2) { 
                    texts.put(TEXTS[i][j], TEXTS[i][j + 1]);
                }
            }
        }
        // Making a Locale switches the current language as a side effect, so callers need no
        // separate step.
        current = this;
    }

    String getLanguage() { 
        return language;
    }

    /**
     * Example: with "ru" current, "Quit" gives "Выход"; with "en", "Quit" has no entry and comes
     * back as "Quit", while "HelpText" gives the English help.
     */
    String getResource(String key) { 
        String text = (String)texts.get(key);
        return (text != null) ? text : key;
    }
}
