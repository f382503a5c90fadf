/*
 * Maps a three-letter uppercase country code to a display name in a requested language. If that
 * language is missing it falls back to the English name, and if the country is missing it falls
 * back to the code itself. A single static method builds an in-memory JSONObject table on each
 * call and then reads from it. The table is keyed by country code, and each value is a per-country
 * object keyed by language code. The table is filled through two UtilsJSON helpers and read with
 * the org.json opt accessors, which return null or a given default instead of throwing. No field
 * is shared between calls, so callers need no setup and no particular call order.
 */
package com.nordero.chat.Utils;

import org.json.JSONObject;

/**
 * Holds no fields and exposes one static method, so it is called as
 * UtilsCountries.getCountryName(...) without an instance. Each call starts from nothing, and
 * concurrent calls work only on their own local objects.
 */
public class UtilsCountries {
	
	
    /**
     * Returns the name stored for countryCode under languageCode. If that language is absent for
     * the country, it returns the English name, and if the country is absent, it returns
     * countryCode unchanged. Matching is exact and case-sensitive on both arguments, because
     * JSONObject keys are compared as plain strings, so "fra" finds no entry and comes back as
     * "fra". Every entry below is given only the keys "en" and "ar", so any other languageCode,
     * such as "de", yields the English name.
     */
    public static String getCountryName(String countryCode, String languageCode) {
        // A local object, rebuilt from scratch on every call, so callers cannot change its
        // contents between calls. All 249 puts below run before the read at the end of the method,
        // whatever code is asked for.
        JSONObject countriesTranslations = new JSONObject();
        // Each put stores, under one country code, the object that createJSONObjectFromList builds
        // from its argument list, whose arguments alternate a language code and the name in that
        // language. The read at the end fetches the stored value with optJSONObject and then reads
        // "en" and languageCode from it. Each value therefore has to come back as a JSONObject
        // keyed by those language codes; a value of any other type reads as missing, and the code
        // itself is returned.
        UtilsJSON.JSONObjectPut(countriesTranslations, "ABW", UtilsJSON.createJSONObjectFromList("en", "Aruba", "ar", "أروبا"));
        // To add a country, add one put with its code as the key and a name for both "en" and
        // "ar". The method needs no other change, because the read at the end looks up whatever
        // key it is given.
        UtilsJSON.JSONObjectPut(countriesTranslations, "AFG", UtilsJSON.createJSONObjectFromList("en", "Afghanistan", "ar", "أفغانستان"));
        // The second name in each list is the Arabic one, stored as a Java string literal. The
        // compiler must read this source file in an encoding that holds these characters, such as
        // UTF-8, or the returned Arabic names come out garbled.
        UtilsJSON.JSONObjectPut(countriesTranslations, "AGO", UtilsJSON.createJSONObjectFromList("en", "Angola", "ar", "أنغولا"));
        // Arabic values are right-to-left text, and the method adds nothing to them. A UI that
        // mixes them with left-to-right text has to handle the layout itself.
        UtilsJSON.JSONObjectPut(countriesTranslations, "AIA", UtilsJSON.createJSONObjectFromList("en", "Anguilla", "ar", "أنغويلا"));
        // English names here are not limited to ASCII; this one has Å, and later ones carry é, ô
        // and ç. They are returned as Java strings unchanged, so a caller writing them out as
        // bytes needs an encoding that covers these characters.
        UtilsJSON.JSONObjectPut(countriesTranslations, "ALA", UtilsJSON.createJSONObjectFromList("en", "Åland Islands", "ar", "أولند"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ALB", UtilsJSON.createJSONObjectFromList("en", "Albania", "ar", "ألبانيا"));
        // A code that also spells an English word, like AND here or CAN, COM and PER below, is
        // still only a map key. The lookup compares it as text and gives it no other meaning.
        UtilsJSON.JSONObjectPut(countriesTranslations, "AND", UtilsJSON.createJSONObjectFromList("en", "Andorra", "ar", "أندورا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ARE", UtilsJSON.createJSONObjectFromList("en", "United Arab Emirates", "ar", "الإمارات العربية المتحدة"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ARG", UtilsJSON.createJSONObjectFromList("en", "Argentina", "ar", "الأرجنتين"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ARM", UtilsJSON.createJSONObjectFromList("en", "Armenia", "ar", "أرمينيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ASM", UtilsJSON.createJSONObjectFromList("en", "American Samoa", "ar", "ساموا الأمريكية"));
        // The table mixes sovereign countries with territories, dependencies and regions. The
        // lookup treats every code the same way, so a caller gets a name for any listed code
        // without any marker of its status.
        UtilsJSON.JSONObjectPut(countriesTranslations, "ATA", UtilsJSON.createJSONObjectFromList("en", "Antarctica", "ar", "القارة القطبية الجنوبية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ATF", UtilsJSON.createJSONObjectFromList("en", "French Southern Territories", "ar", "أراض فرنسية جنوبية وأنتارتيكية"));
        // Names joined with "and" are single values. No part of the name, such as one island
        // alone, is a key of its own, so looking up a part returns the input as given.
        UtilsJSON.JSONObjectPut(countriesTranslations, "ATG", UtilsJSON.createJSONObjectFromList("en", "Antigua and Barbuda", "ar", "أنتيغوا وباربودا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "AUS", UtilsJSON.createJSONObjectFromList("en", "Australia", "ar", "أستراليا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "AUT", UtilsJSON.createJSONObjectFromList("en", "Austria", "ar", "النمسا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "AZE", UtilsJSON.createJSONObjectFromList("en", "Azerbaijan", "ar", "أذربيجان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BDI", UtilsJSON.createJSONObjectFromList("en", "Burundi", "ar", "بوروندي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BEL", UtilsJSON.createJSONObjectFromList("en", "Belgium", "ar", "بلجيكا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BEN", UtilsJSON.createJSONObjectFromList("en", "Benin", "ar", "بنين"));
        // An English value may contain commas, as this one does, and it is returned whole. A
        // caller that splits or parses names on commas would cut it into pieces.
        UtilsJSON.JSONObjectPut(countriesTranslations, "BES", UtilsJSON.createJSONObjectFromList("en", "Bonaire, Sint Eustatius and Saba", "ar", "الجزر الكاريبية الهولندية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BFA", UtilsJSON.createJSONObjectFromList("en", "Burkina Faso", "ar", "بوركينا فاسو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BGD", UtilsJSON.createJSONObjectFromList("en", "Bangladesh", "ar", "بنغلاديش"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BGR", UtilsJSON.createJSONObjectFromList("en", "Bulgaria", "ar", "بلغاريا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BHR", UtilsJSON.createJSONObjectFromList("en", "Bahrain", "ar", "البحرين"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BHS", UtilsJSON.createJSONObjectFromList("en", "Bahamas", "ar", "باهاماس"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BIH", UtilsJSON.createJSONObjectFromList("en", "Bosnia and Herzegovina", "ar", "البوسنة والهرسك"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BLM", UtilsJSON.createJSONObjectFromList("en", "Saint Barthélemy", "ar", "سان بارتليمي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BLR", UtilsJSON.createJSONObjectFromList("en", "Belarus", "ar", "بيلاروسيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BLZ", UtilsJSON.createJSONObjectFromList("en", "Belize", "ar", "بليز"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BMU", UtilsJSON.createJSONObjectFromList("en", "Bermuda", "ar", "برمودا"));
        // Some English values use the inverted "Name, qualifier" form instead of the short common
        // name. The stored text is returned verbatim, so a display that wants "Bolivia" alone
        // needs the value changed here.
        UtilsJSON.JSONObjectPut(countriesTranslations, "BOL", UtilsJSON.createJSONObjectFromList("en", "Bolivia, Plurinational State of", "ar", "بوليفيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BRA", UtilsJSON.createJSONObjectFromList("en", "Brazil", "ar", "البرازيل"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BRB", UtilsJSON.createJSONObjectFromList("en", "Barbados", "ar", "باربادوس"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BRN", UtilsJSON.createJSONObjectFromList("en", "Brunei Darussalam", "ar", "بروناي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BTN", UtilsJSON.createJSONObjectFromList("en", "Bhutan", "ar", "بوتان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BVT", UtilsJSON.createJSONObjectFromList("en", "Bouvet Island", "ar", "جزيرة بوفيه"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "BWA", UtilsJSON.createJSONObjectFromList("en", "Botswana", "ar", "بوتسوانا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CAF", UtilsJSON.createJSONObjectFromList("en", "Central African Republic", "ar", "جمهورية أفريقيا الوسطى"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CAN", UtilsJSON.createJSONObjectFromList("en", "Canada", "ar", "كندا"));
        // Parentheses are part of the English value and come back with it, as they do for FLK, MAF
        // and SXM further down.
        UtilsJSON.JSONObjectPut(countriesTranslations, "CCK", UtilsJSON.createJSONObjectFromList("en", "Cocos (Keeling) Islands", "ar", "جزر كوكس"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CHE", UtilsJSON.createJSONObjectFromList("en", "Switzerland", "ar", "سويسرا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CHL", UtilsJSON.createJSONObjectFromList("en", "Chile", "ar", "تشيلي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CHN", UtilsJSON.createJSONObjectFromList("en", "China", "ar", "الصين"));
        // The apostrophe in this English value is returned unescaped. Callers that insert the name
        // into HTML, SQL or JSON text built by hand need their own escaping, and the same holds
        // for LAO and PRK below.
        UtilsJSON.JSONObjectPut(countriesTranslations, "CIV", UtilsJSON.createJSONObjectFromList("en", "Côte d'Ivoire", "ar", "ساحل العاج"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CMR", UtilsJSON.createJSONObjectFromList("en", "Cameroon", "ar", "الكاميرون"));
        // COD and COG are separate keys with overlapping English names. The lookup goes by code
        // alone, so swapping the two codes here would silently swap what both return.
        UtilsJSON.JSONObjectPut(countriesTranslations, "COD", UtilsJSON.createJSONObjectFromList("en", "Congo, the Democratic Republic of the", "ar", "جمهورية الكونغو الديمقراطية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "COG", UtilsJSON.createJSONObjectFromList("en", "Congo", "ar", "جمهورية الكونغو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "COK", UtilsJSON.createJSONObjectFromList("en", "Cook Islands", "ar", "جزر كوك"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "COL", UtilsJSON.createJSONObjectFromList("en", "Colombia", "ar", "كولومبيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "COM", UtilsJSON.createJSONObjectFromList("en", "Comoros", "ar", "جزر القمر"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CPV", UtilsJSON.createJSONObjectFromList("en", "Cabo Verde", "ar", "الرأس الأخضر"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CRI", UtilsJSON.createJSONObjectFromList("en", "Costa Rica", "ar", "كوستاريكا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CUB", UtilsJSON.createJSONObjectFromList("en", "Cuba", "ar", "كوبا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CUW", UtilsJSON.createJSONObjectFromList("en", "Curaçao", "ar", "كوراساو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CXR", UtilsJSON.createJSONObjectFromList("en", "Christmas Island", "ar", "جزيرة عيد الميلاد"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CYM", UtilsJSON.createJSONObjectFromList("en", "Cayman Islands", "ar", "جزر كايمان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CYP", UtilsJSON.createJSONObjectFromList("en", "Cyprus", "ar", "قبرص"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "CZE", UtilsJSON.createJSONObjectFromList("en", "Czechia", "ar", "التشيك"));
        // Keys follow alphabetical order of code. The order has no effect on lookup, because a
        // JSONObject is an unordered map, but keeping it lets a maintainer spot a repeated code by
        // eye. A repeated code would leave only one of its two entries reachable, since the table
        // holds one value per key.
        UtilsJSON.JSONObjectPut(countriesTranslations, "DEU", UtilsJSON.createJSONObjectFromList("en", "Germany", "ar", "ألمانيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "DJI", UtilsJSON.createJSONObjectFromList("en", "Djibouti", "ar", "جيبوتي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "DMA", UtilsJSON.createJSONObjectFromList("en", "Dominica", "ar", "دومينيكا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "DNK", UtilsJSON.createJSONObjectFromList("en", "Denmark", "ar", "الدنمارك"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "DOM", UtilsJSON.createJSONObjectFromList("en", "Dominican Republic", "ar", "جمهورية الدومينيكان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "DZA", UtilsJSON.createJSONObjectFromList("en", "Algeria", "ar", "الجزائر"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ECU", UtilsJSON.createJSONObjectFromList("en", "Ecuador", "ar", "الإكوادور"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "EGY", UtilsJSON.createJSONObjectFromList("en", "Egypt", "ar", "مصر"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ERI", UtilsJSON.createJSONObjectFromList("en", "Eritrea", "ar", "إريتريا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ESH", UtilsJSON.createJSONObjectFromList("en", "Western Sahara", "ar", "الصحراء الغربية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ESP", UtilsJSON.createJSONObjectFromList("en", "Spain", "ar", "إسبانيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "EST", UtilsJSON.createJSONObjectFromList("en", "Estonia", "ar", "إستونيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ETH", UtilsJSON.createJSONObjectFromList("en", "Ethiopia", "ar", "إثيوبيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "FIN", UtilsJSON.createJSONObjectFromList("en", "Finland", "ar", "فنلندا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "FJI", UtilsJSON.createJSONObjectFromList("en", "Fiji", "ar", "فيجي"));
        // Here the parenthesised part follows the short name. The method returns it as stored, and
        // a caller that wants only the first part has to strip it or edit the value here.
        UtilsJSON.JSONObjectPut(countriesTranslations, "FLK", UtilsJSON.createJSONObjectFromList("en", "Falkland Islands (Malvinas)", "ar", "جزر فوكلاند"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "FRA", UtilsJSON.createJSONObjectFromList("en", "France", "ar", "فرنسا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "FRO", UtilsJSON.createJSONObjectFromList("en", "Faroe Islands", "ar", "جزر فارو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "FSM", UtilsJSON.createJSONObjectFromList("en", "Micronesia, Federated States of", "ar", "ولايات ميكرونيسيا المتحدة"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GAB", UtilsJSON.createJSONObjectFromList("en", "Gabon", "ar", "الغابون"));
        // A lookup with a two-letter or informal form, such as "GB" or "UK", finds nothing and
        // returns that input as it is. Only these three-letter uppercase keys match.
        UtilsJSON.JSONObjectPut(countriesTranslations, "GBR", UtilsJSON.createJSONObjectFromList("en", "United Kingdom", "ar", "المملكة المتحدة"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GEO", UtilsJSON.createJSONObjectFromList("en", "Georgia", "ar", "جورجيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GGY", UtilsJSON.createJSONObjectFromList("en", "Guernsey", "ar", "غيرنزي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GHA", UtilsJSON.createJSONObjectFromList("en", "Ghana", "ar", "غانا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GIB", UtilsJSON.createJSONObjectFromList("en", "Gibraltar", "ar", "جبل طارق"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GIN", UtilsJSON.createJSONObjectFromList("en", "Guinea", "ar", "غينيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GLP", UtilsJSON.createJSONObjectFromList("en", "Guadeloupe", "ar", "غوادلوب"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GMB", UtilsJSON.createJSONObjectFromList("en", "Gambia", "ar", "غامبيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GNB", UtilsJSON.createJSONObjectFromList("en", "Guinea-Bissau", "ar", "غينيا بيساو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GNQ", UtilsJSON.createJSONObjectFromList("en", "Equatorial Guinea", "ar", "غينيا الاستوائية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GRC", UtilsJSON.createJSONObjectFromList("en", "Greece", "ar", "اليونان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GRD", UtilsJSON.createJSONObjectFromList("en", "Grenada", "ar", "غرينادا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GRL", UtilsJSON.createJSONObjectFromList("en", "Greenland", "ar", "غرينلاند"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GTM", UtilsJSON.createJSONObjectFromList("en", "Guatemala", "ar", "غواتيمالا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GUF", UtilsJSON.createJSONObjectFromList("en", "French Guiana", "ar", "غويانا الفرنسية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GUM", UtilsJSON.createJSONObjectFromList("en", "Guam", "ar", "غوام"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "GUY", UtilsJSON.createJSONObjectFromList("en", "Guyana", "ar", "غيانا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "HKG", UtilsJSON.createJSONObjectFromList("en", "Hong Kong", "ar", "هونغ كونغ"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "HMD", UtilsJSON.createJSONObjectFromList("en", "Heard Island and McDonald Islands", "ar", "جزيرة هيرد وجزر ماكدونالد"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "HND", UtilsJSON.createJSONObjectFromList("en", "Honduras", "ar", "هندوراس"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "HRV", UtilsJSON.createJSONObjectFromList("en", "Croatia", "ar", "كرواتيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "HTI", UtilsJSON.createJSONObjectFromList("en", "Haiti", "ar", "هايتي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "HUN", UtilsJSON.createJSONObjectFromList("en", "Hungary", "ar", "المجر"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "IDN", UtilsJSON.createJSONObjectFromList("en", "Indonesia", "ar", "إندونيسيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "IMN", UtilsJSON.createJSONObjectFromList("en", "Isle of Man", "ar", "جزيرة مان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "IND", UtilsJSON.createJSONObjectFromList("en", "India", "ar", "الهند"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "IOT", UtilsJSON.createJSONObjectFromList("en", "British Indian Ocean Territory", "ar", "إقليم المحيط الهندي البريطاني"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "IRL", UtilsJSON.createJSONObjectFromList("en", "Ireland", "ar", "جمهورية أيرلندا"));
        // Another inverted formal name; a UI sorting by the returned English value places it under
        // its first word, before the comma.
        UtilsJSON.JSONObjectPut(countriesTranslations, "IRN", UtilsJSON.createJSONObjectFromList("en", "Iran, Islamic Republic of", "ar", "إيران"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "IRQ", UtilsJSON.createJSONObjectFromList("en", "Iraq", "ar", "العراق"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ISL", UtilsJSON.createJSONObjectFromList("en", "Iceland", "ar", "آيسلندا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ISR", UtilsJSON.createJSONObjectFromList("en", "Israel", "ar", "إسرائيل"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ITA", UtilsJSON.createJSONObjectFromList("en", "Italy", "ar", "إيطاليا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "JAM", UtilsJSON.createJSONObjectFromList("en", "Jamaica", "ar", "جامايكا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "JEY", UtilsJSON.createJSONObjectFromList("en", "Jersey", "ar", "جيرزي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "JOR", UtilsJSON.createJSONObjectFromList("en", "Jordan", "ar", "الأردن"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "JPN", UtilsJSON.createJSONObjectFromList("en", "Japan", "ar", "اليابان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "KAZ", UtilsJSON.createJSONObjectFromList("en", "Kazakhstan", "ar", "كازاخستان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "KEN", UtilsJSON.createJSONObjectFromList("en", "Kenya", "ar", "كينيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "KGZ", UtilsJSON.createJSONObjectFromList("en", "Kyrgyzstan", "ar", "قيرغيزستان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "KHM", UtilsJSON.createJSONObjectFromList("en", "Cambodia", "ar", "كمبوديا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "KIR", UtilsJSON.createJSONObjectFromList("en", "Kiribati", "ar", "كيريباتي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "KNA", UtilsJSON.createJSONObjectFromList("en", "Saint Kitts and Nevis", "ar", "سانت كيتس ونيفيس"));
        // KOR and PRK further down are distinct entries whose English values both begin with
        // "Korea,". A caller sorting by English name sees them side by side, while the codes keep
        // them apart.
        UtilsJSON.JSONObjectPut(countriesTranslations, "KOR", UtilsJSON.createJSONObjectFromList("en", "Korea, Republic of", "ar", "كوريا الجنوبية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "KWT", UtilsJSON.createJSONObjectFromList("en", "Kuwait", "ar", "الكويت"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LAO", UtilsJSON.createJSONObjectFromList("en", "Lao People's Democratic Republic", "ar", "لاوس"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LBN", UtilsJSON.createJSONObjectFromList("en", "Lebanon", "ar", "لبنان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LBR", UtilsJSON.createJSONObjectFromList("en", "Liberia", "ar", "ليبيريا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LBY", UtilsJSON.createJSONObjectFromList("en", "Libya", "ar", "ليبيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LCA", UtilsJSON.createJSONObjectFromList("en", "Saint Lucia", "ar", "سانت لوسيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LIE", UtilsJSON.createJSONObjectFromList("en", "Liechtenstein", "ar", "ليختنشتاين"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LKA", UtilsJSON.createJSONObjectFromList("en", "Sri Lanka", "ar", "سريلانكا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LSO", UtilsJSON.createJSONObjectFromList("en", "Lesotho", "ar", "ليسوتو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LTU", UtilsJSON.createJSONObjectFromList("en", "Lithuania", "ar", "ليتوانيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LUX", UtilsJSON.createJSONObjectFromList("en", "Luxembourg", "ar", "لوكسمبورغ"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "LVA", UtilsJSON.createJSONObjectFromList("en", "Latvia", "ar", "لاتفيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MAC", UtilsJSON.createJSONObjectFromList("en", "Macao", "ar", "ماكاو"));
        // MAF and SXM further down share one island in their English names and differ only in the
        // parenthesised part. Only the code decides which one a caller gets, so lookups by code
        // should cover both.
        UtilsJSON.JSONObjectPut(countriesTranslations, "MAF", UtilsJSON.createJSONObjectFromList("en", "Saint Martin (French part)", "ar", "سانت مارتن الفرنسية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MAR", UtilsJSON.createJSONObjectFromList("en", "Morocco", "ar", "المغرب"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MCO", UtilsJSON.createJSONObjectFromList("en", "Monaco", "ar", "موناكو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MDA", UtilsJSON.createJSONObjectFromList("en", "Moldova, Republic of", "ar", "مولدافيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MDG", UtilsJSON.createJSONObjectFromList("en", "Madagascar", "ar", "مدغشقر"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MDV", UtilsJSON.createJSONObjectFromList("en", "Maldives", "ar", "جزر المالديف"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MEX", UtilsJSON.createJSONObjectFromList("en", "Mexico", "ar", "المكسيك"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MHL", UtilsJSON.createJSONObjectFromList("en", "Marshall Islands", "ar", "جزر مارشال"));
        // The longest English values, like this one, are returned untruncated. Any fixed-width
        // field that shows them has to allow for that length.
        UtilsJSON.JSONObjectPut(countriesTranslations, "MKD", UtilsJSON.createJSONObjectFromList("en", "Macedonia, the former Yugoslav Republic of", "ar", "جمهورية مقدونيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MLI", UtilsJSON.createJSONObjectFromList("en", "Mali", "ar", "مالي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MLT", UtilsJSON.createJSONObjectFromList("en", "Malta", "ar", "مالطا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MMR", UtilsJSON.createJSONObjectFromList("en", "Myanmar", "ar", "بورما"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MNE", UtilsJSON.createJSONObjectFromList("en", "Montenegro", "ar", "الجبل الأسود"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MNG", UtilsJSON.createJSONObjectFromList("en", "Mongolia", "ar", "منغوليا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MNP", UtilsJSON.createJSONObjectFromList("en", "Northern Mariana Islands", "ar", "جزر ماريانا الشمالية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MOZ", UtilsJSON.createJSONObjectFromList("en", "Mozambique", "ar", "موزمبيق"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MRT", UtilsJSON.createJSONObjectFromList("en", "Mauritania", "ar", "موريتانيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MSR", UtilsJSON.createJSONObjectFromList("en", "Montserrat", "ar", "مونتسرات"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MTQ", UtilsJSON.createJSONObjectFromList("en", "Martinique", "ar", "مارتينيك"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MUS", UtilsJSON.createJSONObjectFromList("en", "Mauritius", "ar", "موريشيوس"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MWI", UtilsJSON.createJSONObjectFromList("en", "Malawi", "ar", "مالاوي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MYS", UtilsJSON.createJSONObjectFromList("en", "Malaysia", "ar", "ماليزيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "MYT", UtilsJSON.createJSONObjectFromList("en", "Mayotte", "ar", "مايوت"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NAM", UtilsJSON.createJSONObjectFromList("en", "Namibia", "ar", "ناميبيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NCL", UtilsJSON.createJSONObjectFromList("en", "New Caledonia", "ar", "كاليدونيا الجديدة"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NER", UtilsJSON.createJSONObjectFromList("en", "Niger", "ar", "النيجر"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NFK", UtilsJSON.createJSONObjectFromList("en", "Norfolk Island", "ar", "جزيرة نورفولك"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NGA", UtilsJSON.createJSONObjectFromList("en", "Nigeria", "ar", "نيجيريا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NIC", UtilsJSON.createJSONObjectFromList("en", "Nicaragua", "ar", "نيكاراغوا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NIU", UtilsJSON.createJSONObjectFromList("en", "Niue", "ar", "نييوي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NLD", UtilsJSON.createJSONObjectFromList("en", "Netherlands", "ar", "هولندا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NOR", UtilsJSON.createJSONObjectFromList("en", "Norway", "ar", "النرويج"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NPL", UtilsJSON.createJSONObjectFromList("en", "Nepal", "ar", "نيبال"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NRU", UtilsJSON.createJSONObjectFromList("en", "Nauru", "ar", "ناورو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "NZL", UtilsJSON.createJSONObjectFromList("en", "New Zealand", "ar", "نيوزيلندا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "OMN", UtilsJSON.createJSONObjectFromList("en", "Oman", "ar", "سلطنة عمان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PAK", UtilsJSON.createJSONObjectFromList("en", "Pakistan", "ar", "باكستان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PAN", UtilsJSON.createJSONObjectFromList("en", "Panama", "ar", "بنما"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PCN", UtilsJSON.createJSONObjectFromList("en", "Pitcairn", "ar", "جزر بيتكيرن"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PER", UtilsJSON.createJSONObjectFromList("en", "Peru", "ar", "بيرو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PHL", UtilsJSON.createJSONObjectFromList("en", "Philippines", "ar", "الفلبين"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PLW", UtilsJSON.createJSONObjectFromList("en", "Palau", "ar", "بالاو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PNG", UtilsJSON.createJSONObjectFromList("en", "Papua New Guinea", "ar", "بابوا غينيا الجديدة"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "POL", UtilsJSON.createJSONObjectFromList("en", "Poland", "ar", "بولندا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PRI", UtilsJSON.createJSONObjectFromList("en", "Puerto Rico", "ar", "بورتوريكو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PRK", UtilsJSON.createJSONObjectFromList("en", "Korea, Democratic People's Republic of", "ar", "كوريا الشمالية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PRT", UtilsJSON.createJSONObjectFromList("en", "Portugal", "ar", "البرتغال"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PRY", UtilsJSON.createJSONObjectFromList("en", "Paraguay", "ar", "باراغواي"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PSE", UtilsJSON.createJSONObjectFromList("en", "Palestine", "ar", "فلسطين"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "PYF", UtilsJSON.createJSONObjectFromList("en", "French Polynesia", "ar", "بولينزيا الفرنسية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "QAT", UtilsJSON.createJSONObjectFromList("en", "Qatar", "ar", "قطر"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "REU", UtilsJSON.createJSONObjectFromList("en", "Réunion", "ar", "لا ريونيون"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ROU", UtilsJSON.createJSONObjectFromList("en", "Romania", "ar", "رومانيا"));
        // This English value is a formal long name, not the usual short one, and it is returned
        // exactly as written.
        UtilsJSON.JSONObjectPut(countriesTranslations, "RUS", UtilsJSON.createJSONObjectFromList("en", "Russian Federation", "ar", "روسيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "RWA", UtilsJSON.createJSONObjectFromList("en", "Rwanda", "ar", "رواندا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SAU", UtilsJSON.createJSONObjectFromList("en", "Saudi Arabia", "ar", "السعودية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SDN", UtilsJSON.createJSONObjectFromList("en", "Sudan", "ar", "السودان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SEN", UtilsJSON.createJSONObjectFromList("en", "Senegal", "ar", "السنغال"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SGP", UtilsJSON.createJSONObjectFromList("en", "Singapore", "ar", "سنغافورة"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SGS", UtilsJSON.createJSONObjectFromList("en", "South Georgia and the South Sandwich Islands", "ar", "جورجيا الجنوبية وجزر ساندويتش الجنوبية"));
        // One code covers a name listing three places, and none of those places has a key of its
        // own, so looking up any one of them alone returns the input unchanged.
        UtilsJSON.JSONObjectPut(countriesTranslations, "SHN", UtilsJSON.createJSONObjectFromList("en", "Saint Helena, Ascension and Tristan da Cunha", "ar", "سانت هيلينا وأسينشين وتريستان دا كونا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SJM", UtilsJSON.createJSONObjectFromList("en", "Svalbard and Jan Mayen", "ar", "سفالبارد ويان ماين"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SLB", UtilsJSON.createJSONObjectFromList("en", "Solomon Islands", "ar", "جزر سليمان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SLE", UtilsJSON.createJSONObjectFromList("en", "Sierra Leone", "ar", "سيراليون"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SLV", UtilsJSON.createJSONObjectFromList("en", "El Salvador", "ar", "السلفادور"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SMR", UtilsJSON.createJSONObjectFromList("en", "San Marino", "ar", "سان مارينو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SOM", UtilsJSON.createJSONObjectFromList("en", "Somalia", "ar", "الصومال"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SPM", UtilsJSON.createJSONObjectFromList("en", "Saint Pierre and Miquelon", "ar", "سان بيير وميكلون"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SRB", UtilsJSON.createJSONObjectFromList("en", "Serbia", "ar", "صربيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SSD", UtilsJSON.createJSONObjectFromList("en", "South Sudan", "ar", "جنوب السودان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "STP", UtilsJSON.createJSONObjectFromList("en", "Sao Tome and Principe", "ar", "ساو تومي وبرينسيب"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SUR", UtilsJSON.createJSONObjectFromList("en", "Suriname", "ar", "سورينام"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SVK", UtilsJSON.createJSONObjectFromList("en", "Slovakia", "ar", "سلوفاكيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SVN", UtilsJSON.createJSONObjectFromList("en", "Slovenia", "ar", "سلوفينيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SWE", UtilsJSON.createJSONObjectFromList("en", "Sweden", "ar", "السويد"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SWZ", UtilsJSON.createJSONObjectFromList("en", "Swaziland", "ar", "سوازيلاند"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SXM", UtilsJSON.createJSONObjectFromList("en", "Sint Maarten (Dutch part)", "ar", "سينت مارتن"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SYC", UtilsJSON.createJSONObjectFromList("en", "Seychelles", "ar", "سيشل"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "SYR", UtilsJSON.createJSONObjectFromList("en", "Syrian Arab Republic", "ar", "سوريا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TCA", UtilsJSON.createJSONObjectFromList("en", "Turks and Caicos Islands", "ar", "جزر توركس وكايكوس"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TCD", UtilsJSON.createJSONObjectFromList("en", "Chad", "ar", "تشاد"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TGO", UtilsJSON.createJSONObjectFromList("en", "Togo", "ar", "توغو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "THA", UtilsJSON.createJSONObjectFromList("en", "Thailand", "ar", "تايلاند"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TJK", UtilsJSON.createJSONObjectFromList("en", "Tajikistan", "ar", "طاجيكستان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TKL", UtilsJSON.createJSONObjectFromList("en", "Tokelau", "ar", "توكلو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TKM", UtilsJSON.createJSONObjectFromList("en", "Turkmenistan", "ar", "تركمانستان"));
        // Hyphens are kept in both the key lookups and the returned value; nothing in the method
        // normalises punctuation or spacing.
        UtilsJSON.JSONObjectPut(countriesTranslations, "TLS", UtilsJSON.createJSONObjectFromList("en", "Timor-Leste", "ar", "تيمور الشرقية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TON", UtilsJSON.createJSONObjectFromList("en", "Tonga", "ar", "تونغا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TTO", UtilsJSON.createJSONObjectFromList("en", "Trinidad and Tobago", "ar", "ترينيداد وتوباغو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TUN", UtilsJSON.createJSONObjectFromList("en", "Tunisia", "ar", "تونس"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TUR", UtilsJSON.createJSONObjectFromList("en", "Turkey", "ar", "تركيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TUV", UtilsJSON.createJSONObjectFromList("en", "Tuvalu", "ar", "توفالو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TWN", UtilsJSON.createJSONObjectFromList("en", "Taiwan, Province of China", "ar", "تايوان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "TZA", UtilsJSON.createJSONObjectFromList("en", "Tanzania, United Republic of", "ar", "تنزانيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "UGA", UtilsJSON.createJSONObjectFromList("en", "Uganda", "ar", "أوغندا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "UKR", UtilsJSON.createJSONObjectFromList("en", "Ukraine", "ar", "أوكرانيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "UMI", UtilsJSON.createJSONObjectFromList("en", "United States Minor Outlying Islands", "ar", "جزر الولايات المتحدة الصغيرة النائية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "URY", UtilsJSON.createJSONObjectFromList("en", "Uruguay", "ar", "الأوروغواي"));
        // Adding a language means adding its code and name to every put. An entry that lacks the
        // new key falls back to its English name for that language, through the steps at the end
        // of the method.
        UtilsJSON.JSONObjectPut(countriesTranslations, "USA", UtilsJSON.createJSONObjectFromList("en", "United States of America", "ar", "الولايات المتحدة"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "UZB", UtilsJSON.createJSONObjectFromList("en", "Uzbekistan", "ar", "أوزبكستان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "VAT", UtilsJSON.createJSONObjectFromList("en", "Holy See", "ar", "الفاتيكان"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "VCT", UtilsJSON.createJSONObjectFromList("en", "Saint Vincent and the Grenadines", "ar", "سانت فنسنت والجرينادين"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "VEN", UtilsJSON.createJSONObjectFromList("en", "Venezuela, Bolivarian Republic of", "ar", "فنزويلا"));
        // VGB and VIR share the inverted "Virgin Islands, ..." form in English, so they sort
        // together by English name while their codes stay distinct.
        UtilsJSON.JSONObjectPut(countriesTranslations, "VGB", UtilsJSON.createJSONObjectFromList("en", "Virgin Islands, British", "ar", "الجزر العذراء البريطانية"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "VIR", UtilsJSON.createJSONObjectFromList("en", "Virgin Islands, U.S.", "ar", "جزر العذراء الأمريكية"));
        // The English value need not match the spelling a user types. The method maps only from
        // code to name, so turning user-entered names into codes needs a separate mapping.
        UtilsJSON.JSONObjectPut(countriesTranslations, "VNM", UtilsJSON.createJSONObjectFromList("en", "Viet Nam", "ar", "فيتنام"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "VUT", UtilsJSON.createJSONObjectFromList("en", "Vanuatu", "ar", "فانواتو"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "WLF", UtilsJSON.createJSONObjectFromList("en", "Wallis and Futuna", "ar", "والس وفوتونا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "WSM", UtilsJSON.createJSONObjectFromList("en", "Samoa", "ar", "ساموا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "YEM", UtilsJSON.createJSONObjectFromList("en", "Yemen", "ar", "اليمن"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ZAF", UtilsJSON.createJSONObjectFromList("en", "South Africa", "ar", "جنوب أفريقيا"));
        UtilsJSON.JSONObjectPut(countriesTranslations, "ZMB", UtilsJSON.createJSONObjectFromList("en", "Zambia", "ar", "زامبيا"));
        // The last entry. Every call pays for creating all entries, since the table is not kept
        // between calls, and the read below starts only after this line.
        UtilsJSON.JSONObjectPut(countriesTranslations, "ZWE", UtilsJSON.createJSONObjectFromList("en", "Zimbabwe", "ar", "زيمبابوي"));
        // optJSONObject returns null when countryCode is absent from the table and also when
        // countryCode is null, because opt on a null key returns null. It also returns null when
        // the stored value is not a JSONObject.
        JSONObject countryTranslations = countriesTranslations.optJSONObject(countryCode);
        // Replacing a missing country with an empty object lets the two reads below run unchanged:
        // both keys then miss, and the second read returns its default, countryCode. Trace: for
        // ("XYZ", "ar") this gives an empty object, then null from the first read, then "XYZ".
        if (countryTranslations == null) {
            countryTranslations = new JSONObject();
        }
        // The null default is what marks "no name for this language". optString also returns its
        // default for a stored JSON null, and it turns a non-string value into text with toString.
        // A null languageCode reads as absent, so ("FRA", null) falls through to the English name.
        String result = countryTranslations.optString(languageCode, null);
        // Only absence triggers the fallback; a value that is present is returned as found, with
        // no trimming or checks. Trace: for ("FRA", "de") there is no "de" key, so the next read
        // returns "France", while ("FRA", "ar") returns the stored Arabic name directly.
        if (result == null) {
            // countryCode is the default here, not null, so an unknown code comes back exactly as
            // given. With a null countryCode this default is null too, and the method returns
            // null.
            result = countryTranslations.optString("en", countryCode);
        }
        // result holds the name in the requested language, the English name, or countryCode, in
        // that order of preference. A listed code never reaches the third case, because each entry
        // above is given an "en" name.
        return result;
    }
}
