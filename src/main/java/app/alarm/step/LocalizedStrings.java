/*
 * Holds a fixed table of user-facing strings per language and returns one entry by index. The
 * lookup falls back from the requested language to the device language and then to English.
 * Languages are matched only by their primary subtag after normalizeLanguage, so region variants
 * share one row. Every row has five entries in the same order, so a given index means the same
 * string in every language.
 */
package app.alarm.step;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class LocalizedStrings {
  /**
   * Filled once in the static initializer and only read afterwards. Keys are lower-case primary
   * subtags, and each array is indexed by localizedString's index argument.
   */
  private static final Map<String, String[]> stringsByLanguage = new HashMap<>();

  static {
    // Row order: 0 "Say it again", 1 open the app, 2 "Close", 3 notification channel name, 4
    // channel description; AlarmNotifier reads indexes 3 and 4, and a new row must keep this order
    // and length.
    stringsByLanguage.put("bg", new String[] {
      "Кажи пак",
      "Отвори PrileNix",
      "Затвори",
      "PrileNix стъпки",
      "Показва и казва следващата стъпка от плана за деня навреме",
    });
    stringsByLanguage.put("cs", new String[] {
      "Řekni to znovu",
      "Otevřít PrileNix",
      "Zavřít",
      "PrileNix kroky",
      "Včas ukáže a řekne další krok denního plánu",
    });
    stringsByLanguage.put("da", new String[] {
      "Sig det igen",
      "Åbn PrileNix",
      "Luk",
      "PrileNix trin",
      "Viser og siger næste trin i dagsplanen til tiden",
    });
    stringsByLanguage.put("de", new String[] {
      "Sag es nochmal",
      "PrileNix öffnen",
      "Schließen",
      "PrileNix Schritte",
      "Zeigt und spricht den nächsten Schritt des Tagesplans zur rechten Zeit",
    });
    stringsByLanguage.put("el", new String[] {
      "Πες το ξανά",
      "Άνοιγμα του PrileNix",
      "Κλείσιμο",
      "PrileNix βήματα",
      "Δείχνει και λέει στην ώρα του το επόμενο βήμα του προγράμματος ημέρας",
    });
    stringsByLanguage.put("en", new String[] {
      "Say it again",
      "Open PrileNix",
      "Close",
      "PrileNix steps",
      "Shows and says the next step of the routine at its time",
    });
    stringsByLanguage.put("es", new String[] {
      "Dilo otra vez",
      "Abrir PrileNix",
      "Cerrar",
      "Pasos de PrileNix",
      "Muestra y dice a su hora el siguiente paso del plan del día",
    });
    stringsByLanguage.put("fi", new String[] {
      "Sano uudelleen",
      "Avaa PrileNix",
      "Sulje",
      "PrileNix askeleet",
      "Näyttää ja sanoo päivän suunnitelman seuraavan askeleen ajallaan",
    });
    stringsByLanguage.put("fr", new String[] {
      "Répéter",
      "Ouvrir PrileNix",
      "Fermer",
      "Étapes PrileNix",
      "Montre et dit à l'heure la prochaine étape du planning du jour",
    });
    stringsByLanguage.put("hr", new String[] {
      "Reci opet",
      "Otvori PrileNix",
      "Zatvori",
      "PrileNix koraci",
      "Na vrijeme prikazuje i izgovara sljedeći korak plana dana",
    });
    stringsByLanguage.put("hu", new String[] {
      "Mondd újra",
      "PrileNix megnyitása",
      "Bezár",
      "PrileNix lépések",
      "A napirend következő lépését időben megmutatja és kimondja",
    });
    stringsByLanguage.put("it", new String[] {
      "Dillo ancora",
      "Apri PrileNix",
      "Chiudi",
      "Passi di PrileNix",
      "Mostra e dice all'ora giusta il passo successivo del piano del giorno",
    });
    stringsByLanguage.put("nb", new String[] {
      "Si det igjen",
      "Åpne PrileNix",
      "Lukk",
      "PrileNix steg",
      "Viser og sier neste steg i dagsplanen til riktig tid",
    });
    stringsByLanguage.put("nl", new String[] {
      "Zeg het nog eens",
      "PrileNix openen",
      "Sluiten",
      "PrileNix stappen",
      "Toont en zegt op tijd de volgende stap van het dagplan",
    });
    stringsByLanguage.put("pl", new String[] {
      "Powiedz jeszcze raz",
      "Otwórz PrileNix",
      "Zamknij",
      "Kroki PrileNix",
      "Pokazuje i mówi następny krok planu dnia o jego porze",
    });
    stringsByLanguage.put("pt", new String[] {
      "Diz outra vez",
      "Abrir o PrileNix",
      "Fechar",
      "Passos do PrileNix",
      "Mostra e diz à hora certa o próximo passo do plano do dia",
    });
    stringsByLanguage.put("ro", new String[] {
      "Spune din nou",
      "Deschide PrileNix",
      "Închide",
      "Pașii PrileNix",
      "Arată și spune pasul următor din planul zilei la ora lui",
    });
    stringsByLanguage.put("sk", new String[] {
      "Povedz znova",
      "Otvoriť PrileNix",
      "Zavrieť",
      "PrileNix kroky",
      "Včas ukáže a povie ďalší krok denného plánu",
    });
    stringsByLanguage.put("sl", new String[] {
      "Povej še enkrat",
      "Odpri PrileNix",
      "Zapri",
      "PrileNix koraki",
      "Ob pravem času pokaže in izgovori naslednji korak dnevnega načrta",
    });
    stringsByLanguage.put("sv", new String[] {
      "Säg det igen",
      "Öppna PrileNix",
      "Stäng",
      "PrileNix steg",
      "Visar och säger nästa steg i dagsplanen i rätt tid",
    });
    stringsByLanguage.put("tr", new String[] {
      "Tekrar söyle",
      "PrileNix'i aç",
      "Kapat",
      "PrileNix adımları",
      "Günlük planın sıradaki adımını zamanında gösterir ve söyler",
    });
    stringsByLanguage.put("uk", new String[] {
      "Скажи ще раз",
      "Відкрити PrileNix",
      "Закрити",
      "Кроки PrileNix",
      "Вчасно показує й промовляє наступний крок плану дня",
    });
  }

  // Keeps only the primary language subtag; Norwegian variants map to "nb".
  public static String normalizeLanguage(String raw) {
    // Null gives an empty string, which matches no row, so localizedString moves on to its next
    // fallback.
    if (raw == null) return "";
    // Example: " pt_BR " trims to "pt_BR", lower-cases to "pt_br" and splits on '-' or '_',
    // leaving "pt".
    String normalized = raw.trim().toLowerCase(Locale.ROOT).split("[-_]")[0];
    // Both other Norwegian codes fold into the single "nb" row, so "nn-NO" becomes "nb".
    return normalized.equals("no") || normalized.equals("nn") ? "nb" : normalized;
  }

  public static String localizedString(String locale, String deviceLocale, int index) {
    // Example: a locale of "xx" has no row, the device tag "de-AT" normalizes to "de", and the
    // German row is used; an index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
    String[] values = stringsByLanguage.get(normalizeLanguage(locale));
    if (values == null) values = stringsByLanguage.get(normalizeLanguage(deviceLocale));
    // English is in the table, so values is non-null from here on.
    if (values == null) values = stringsByLanguage.get("en");
    return values[index];
  }
}
