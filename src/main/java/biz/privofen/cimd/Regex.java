package biz.privofen.cimd;

/**
 * Alle nötigen Regular-Expressions.
 */
public interface Regex {
    String ALPHANUMERIC_3 = "[0-9a-zA-Z]{1,3}";
    String ALPHANUMERIC_4 = "[0-9a-zA-Z]{1,4}";
    String KONTO = "[0-9a-zA-Z]{0,9}";

    
    /**
     * Alphanummerische Zeichenklasse in Mindestbreite 1 und Maximalbreite 32
     */
    String ALPHANUMERIC_32 = "[0-9a-zA-Z]{1,32}";

    /**
     * Repräsentiert alphanummerische Zeichenklasse in Mindestbreite 1 und 
     * Maximalbreite 32 +Freizeichen und Strichen
     */
    String ALPHANUM_UND_STRICHE_LEERZEICHEN = "[-0-9a-zA-Z_ /]{1,32}";

    /**
     * ASCI-Zeichen
     */
    String ASCIZEICHEN = "[ -~]{1,32}";
    
    /**
     * Repräsentiert alphanummerische und striche (plus unterstrich) Zeichenklasse
     * in Mindestbreite 1 und Maximalbreite 32
     */
    String ALPHANUM_UND_STRICHE = "[-0-9a-zA-Z_.,/]{1,32}";

    /**
     * Alphabetische Zeichenklasse in Mindestbreite 1 und Maximalbreite 32
     */
    String BUCHSTABEN_32 = "[a-zA-Z]{1,32}";

    /**
     * Repräsentiert eine positive oder negative Ganzzahl in Mindestbreite 1 und Maximalbreite 32
     */
    String ZAHLEN_32 = "[+-]{0,1}[0-9]{1,32}";

    /**
     * Repräsentiert eine positive oder negative Ganzzahl in Mindestbreite 1 und Maximalbreite 3
     */
    String ZAHLEN_3 = "[+-]{0,1}[0-9]{1,3}";

    /**
     * Repräsentiert eine positive oder negative Ganzzahl in Mindestbreite 1 und Maximalbreite 4
     */
    String ZAHLEN_4 = "[+-]{0,1}[0-9]{1,4}";

    /**
     * Vierstellige Jahreszahl von 1000 bis 2999
     */
    String JAHRESZAHL = "[1-2]{1}[0-9]{3}";
    
    /**
     * Deutsches Preisformat mit Vorzeichen: Tausendertrennzeichen ist der Punkt,
     * Dezimaltrennzeichen das Komma.
     */
    String PREISFORMAT_GETRENNT_DEUTSCH = ZAHLEN_3 + "(\\.{1}[0-9]{3})+(\\,{1}[0-9]+){1}";

    /**
     * Englisches Preisformat mit Vorzeichen: Tausendertrennzeichen ist das Komma,
     * Dezimaltrennzeichen der Punkt.
     */
    String PREISFORMAT_GETRENNT_ENGLISCH = ZAHLEN_3 + "(\\,{1}[0-9]{3})+(\\.{1}[0-9]+){1}";

    /**
     * Preisformate ohne Tausendertrennzeichen
     */
    String PREISFORMAT_SIMPLE_DEUTSCH = "[+-]{0,1}[0-9]+(\\,[0-9]+){1}";
    String PREISFORMAT_SIMPLE_ENGLISCH = "[+-]{0,1}[0-9]+(\\.[0-9]+){1}";

    /**
     * Datum wird am Stück geschrieben.
     */
    String DATUMSFORMAT_DEUTSCH = "\\d\\d\\.\\d\\d\\.\\d\\d\\d\\d";
    String DATUMSFORMAT_ENGLISCH = "\\d\\d\\d\\d-\\d\\d-\\d\\d";

    String UHRZEIT = "\\d\\d:\\d\\d:\\d\\d";
    
    String IBAN = "[A-Z]{2}[0-9A-Z]{13,32}";

}
