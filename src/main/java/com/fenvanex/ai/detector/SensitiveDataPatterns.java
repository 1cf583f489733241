/*
 * Classifies one trimmed string as a kind of personal or organisational identifier, optionally
 * steered by a column header, and supplies a display name and a partial mask for each type key.
 * Classification combines anchored regexes with extra ID-card date and check-character logic and
 * plate normalisation. detectType tries ID card, license and plate first with their own rules,
 * then walks the remaining patterns in insertion order; the type key it returns is what
 * getTypeName and applyPartialMask expect. All state is static and is built once in the static
 * initializer.
 */
package com.fenvanex.ai.detector;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class SensitiveDataPatterns {

    /**
     * Checks shape only: the day part accepts 00 to 31 in any month, so hasIdCardDateStructure
     * still confirms the date with LocalDate.
     */
    private static final Pattern ID_CARD_PATTERN = Pattern.compile(
            "^[1-9]\\d{5}(18|19|20)\\d{2}(0[1-9]|1[0-2])([0-2]\\d|3[0-1])\\d{3}[\\dXx]$");
    /**
     * Shape-only test (17 digits plus a digit or X) used when a header already says the column
     * holds ID numbers.
     */
    private static final Pattern ID_CARD_CANDIDATE_PATTERN = Pattern.compile(
            "^\\d{17}[\\dXx]$");
    /**
     * Weights for the first 17 digits; the weighted sum mod 11 indexes ID_CARD_CHECK_CODES, e.g. a
     * remainder of 2 expects 'X'.
     */
    private static final int[]  ID_CARD_WEIGHTS    = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CARD_CHECK_CODES = {'1','0','X','9','8','7','6','5','4','3','2'};
    private static final String PLATE_PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";
    /**
     * At most one optional separator, allowed only right after the region letter, or after WJ.
     */
    private static final String PLATE_SEPARATORS = "[·.。\\-\\s]?";
    /**
     * Four alternatives: province, letter and five more characters, where the last may be one of
     * the listed suffix characters; province, letter and six characters with D or F first or last;
     * 使 or 领 and six characters; WJ, province and five characters. Input is upper-cased and
     * normalised before matching.
     */
    private static final Pattern PLATE_PATTERN = Pattern.compile(
            "^(?:"
                    + "[" + PLATE_PROVINCES + "][A-Z]" + PLATE_SEPARATORS + "[A-Z0-9]{4}[A-Z0-9挂学警港澳]"
                    + "|[" + PLATE_PROVINCES + "][A-Z]" + PLATE_SEPARATORS + "(?:[DF][A-Z0-9]{5}|[A-Z0-9]{5}[DF])"
                    + "|[使领][A-Z0-9]{6}"
                    + "|WJ" + PLATE_SEPARATORS + "[" + PLATE_PROVINCES + "][A-Z0-9]{5}"
                    + ")$");

    /**
     * Insertion order decides ties in detectType: an 18-digit string that fails the ID checks
     * matches credit_code before bank_card, so bank_card is only reported for 16, 17 or 19 digits.
     */
    private static final Map<String, Pattern> PATTERNS = new LinkedHashMap<>();

    static {
        // The only unanchored pattern, so matches() also accepts text that merely contains an
        // address.
        PATTERNS.put("email",        Pattern.compile("[\\w.-]+@[\\w.-]+\\.\\w+"));
        PATTERNS.put("phone",        Pattern.compile("^1[3-9]\\d{9}$"));
        PATTERNS.put("id_card",      ID_CARD_CANDIDATE_PATTERN);
        PATTERNS.put("passport",     Pattern.compile("^[A-Z]\\d{8}$"));
        PATTERNS.put("credit_code",  Pattern.compile("^[0-9A-Z]{18}$"));
        PATTERNS.put("plate",        PLATE_PATTERN);
        PATTERNS.put("ip",           Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$"));
        PATTERNS.put("bank_card",    Pattern.compile("^\\d{16,19}$"));
        PATTERNS.put("license",      Pattern.compile("^\\d{18}$"));
    }

    /**
     * Returns the shared map itself, the same one detectType iterates.
     */
    public static Map<String, Pattern> getPatterns() { return PATTERNS; }

    public static Pattern getPattern(String type) { return PATTERNS.get(type); }

    /**
     * False for an unknown type or a null value; plates go through normalisation without header
     * relaxation, and other types use find(), which equals a full match for the anchored patterns.
     */
    public static boolean matches(String type, String value) {
        Pattern p = PATTERNS.get(type);
        if (p == null || value == null) return false;
        if ("plate".equals(type)) return isLikelyPlate(value, false);
        return p.matcher(value).find();
    }

    public static String detectType(String value) {
        return detectType(value, null);
    }

    /**
     * Returns null for null or blank input. A header naming ID cards accepts any 18-character
     * candidate without a date or check-character test. A license header applies only when the
     * header does not also name ID cards.
     */
    public static String detectType(String value, String headerName) {
        if (value == null || value.trim().isEmpty()) return null;
        String cleaned = value.trim();

        boolean idCardHeader = isIdCardHeader(headerName);
        boolean licenseHeader = isLicenseHeader(headerName);
        boolean plateHeader = isPlateHeader(headerName);

        if (idCardHeader && isIdCardCandidate(cleaned)) return "id_card";
        if (licenseHeader && !idCardHeader && PATTERNS.get("license").matcher(cleaned).matches()) return "license";
        // A value with a real birth date is taken as an ID card whether or not its check character
        // agrees, because isValidIdCard itself requires the date structure.
        if (isLikelyIdCard(cleaned)) return "id_card";
        if (isLikelyPlate(cleaned, plateHeader)) return "plate";

        // Remaining types need a full match; the first hit in map order wins.
        for (Map.Entry<String, Pattern> e : PATTERNS.entrySet()) {
            if ("id_card".equals(e.getKey())
                    || "license".equals(e.getKey())
                    || "plate".equals(e.getKey())) continue;
            if (e.getValue().matcher(cleaned).matches()) return e.getKey();
        }
        return null;
    }

    private static boolean isIdCardCandidate(String value) {
        return value != null && ID_CARD_CANDIDATE_PATTERN.matcher(value).matches();
    }

    private static boolean isLikelyIdCard(String value) {
        return isValidIdCard(value) || hasIdCardDateStructure(value);
    }

    private static boolean hasIdCardDateStructure(String value) {
        // Characters 6 to 13 hold YYYYMMDD; LocalDate.of throws for impossible dates such as 0230,
        // which yields false.
        if (value == null || !ID_CARD_PATTERN.matcher(value).matches()) return false;
        try {
            int year = Integer.parseInt(value.substring(6, 10));
            int month = Integer.parseInt(value.substring(10, 12));
            int day = Integer.parseInt(value.substring(12, 14));
            LocalDate.of(year, month, day);
            return true;
        } catch (DateTimeException | NumberFormatException e) {
            return false;
        }
    }

    private static boolean isValidIdCard(String value) {
        if (!hasIdCardDateStructure(value)) return false;
        int sum = 0;
        // Safe to read as digits because ID_CARD_PATTERN already proved the first 17 characters
        // are digits.
        for (int i = 0; i < 17; i++) {
            sum += Character.digit(value.charAt(i), 10) * ID_CARD_WEIGHTS[i];
        }
        char expected = ID_CARD_CHECK_CODES[sum % 11];
        // Upper-casing lets a trailing lowercase x match the expected 'X'.
        char actual = Character.toUpperCase(value.charAt(17));
        return expected == actual;
    }

    private static boolean isIdCardHeader(String headerName) {
        if (headerName == null) return false;
        // Substring matching, so any header containing "identity" also counts.
        String h = headerName.trim().toLowerCase();
        return h.contains("身份证")
                || h.contains("公民身份")
                || h.contains("身份号码")
                || h.contains("身份号")
                || h.contains("证件号码")
                || h.contains("id card")
                || h.contains("identity");
    }

    private static boolean isLicenseHeader(String headerName) {
        if (headerName == null) return false;
        // Any header containing "driver" counts, for example "driver name".
        String h = headerName.trim().toLowerCase();
        return h.contains("驾驶证")
                || h.contains("驾照")
                || h.contains("driver")
                || h.contains("driving license");
    }

    private static boolean isPlateHeader(String headerName) {
        if (headerName == null) return false;
        String h = headerName.trim().toLowerCase(Locale.ROOT);
        return h.contains("车牌")
                || h.contains("牌照")
                || h.contains("车辆号牌")
                || h.contains("车号")
                || h.contains("license plate")
                || h.contains("plate number")
                || h.contains("vehicle plate");
    }

    /**
     * Strict match first; only under a plate header are all separators stripped and the match
     * retried, so "京 A 12345" becomes "京A12345" and matches only with such a header.
     */
    private static boolean isLikelyPlate(String value, boolean plateHeader) {
        String normalized = normalizePlateValue(value);
        if (normalized == null || normalized.isEmpty()) return false;
        if (PLATE_PATTERN.matcher(normalized).matches()) return true;
        if (!plateHeader) return false;
        String compact = normalized.replaceAll("[·.。\\-\\s]", "");
        return PLATE_PATTERN.matcher(compact).matches();
    }

    // Upper-cases the value and converts full-width letters and digits to ASCII
    private static String normalizePlateValue(String value) {
        if (value == null) return null;
        StringBuilder normalized = new StringBuilder();
        String upper = value.trim().toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length(); i++) {
            char ch = upper.charAt(i);
            // Full-width letters and digits are shifted by their offset, e.g. 'Ｂ' becomes 'B' and
            // '５' becomes '5'.
            if (ch >= 'Ａ' && ch <= 'Ｚ') {
                normalized.append((char) ('A' + (ch - 'Ａ')));
            } else if (ch >= '０' && ch <= '９') {
                normalized.append((char) ('0' + (ch - '０')));
            } else {
                normalized.append(ch);
            }
        }
        return normalized.toString();
    }

    /**
     * "en" in any case selects English; any other language, null included, gets Chinese, and an
     * unknown type comes back as its own key.
     */
    public static String getTypeName(String type, String language) {
        Map<String, String> zhNames = new HashMap<>();
        zhNames.put("id_card",     "身份证号");
        zhNames.put("phone",       "手机号码");
        zhNames.put("bank_card",   "银行卡号");
        zhNames.put("email",       "电子邮箱");
        zhNames.put("passport",    "护照号码");
        zhNames.put("credit_code", "统一社会信用代码");
        zhNames.put("license",     "驾驶证号");
        zhNames.put("plate",       "车牌号码");
        zhNames.put("ip",          "IP地址");

        Map<String, String> enNames = new HashMap<>();
        enNames.put("id_card",     "ID Card");
        enNames.put("phone",       "Phone Number");
        enNames.put("bank_card",   "Bank Card");
        enNames.put("email",       "Email");
        enNames.put("passport",    "Passport");
        enNames.put("credit_code", "Credit Code");
        enNames.put("license",     "License");
        enNames.put("plate",       "License Plate");
        enNames.put("ip",          "IP Address");

        return "en".equalsIgnoreCase(language)
                ? enNames.getOrDefault(type, type)
                : zhNames.getOrDefault(type, type);
    }

    public static String applyPartialMask(String value, String type) {
        if (value == null) return null;
        return switch (type) {
            case "phone"       -> value.length() >= 7
                    ? value.substring(0, 3) + "****" + value.substring(7) : value;
            case "id_card"     -> value.length() >= 14
                    ? value.substring(0, 6) + "********" + value.substring(14) : value;
            case "bank_card"   -> {
                if (value.length() >= 8) {
                    int len = value.length();
                    yield value.substring(0, 4) + "****" + value.substring(len - 4);
                }
                yield value;
            }
            case "email"       -> {
                int atIndex = value.indexOf('@');
                yield atIndex > 1
                        ? value.charAt(0) + "***" + value.substring(atIndex) : value;
            }
            // Output is always the first character and seven stars, so the original length is not
            // kept.
            case "passport"    -> value.length() >= 2
                    ? value.charAt(0) + "*******" : value;
            // An 18-character code keeps five leading and four trailing characters around nine
            // stars.
            case "credit_code" -> value.length() >= 14
                    ? value.substring(0, 5) + "*********" + value.substring(14) : value;
            case "license"     -> value.length() >= 14
                    ? value.substring(0, 6) + "********" + value.substring(14) : value;
            case "plate"       -> maskPlate(value);
            case "ip"          -> {
                String[] parts = value.split("\\.");
                yield parts.length == 4
                        ? parts[0] + "." + parts[1] + ".*.*" : value;
            }
            default            -> value;
        };
    }

    /**
     * Returns the normalised form, keeping the prefix and the last character. "京A12345" gives
     * prefix 2 and mask max(4, 6 − 2) = 4, so "京A****5"; "京AB" still gets four stars, "京A****B",
     * so the length is not always kept.
     */
    private static String maskPlate(String value) {
        String normalized = normalizePlateValue(value);
        if (normalized == null || normalized.length() < 3) return value;
        int prefixLength = getPlateMaskPrefixLength(normalized);
        if (prefixLength <= 0 || prefixLength >= normalized.length()) return value;
        int lastVisibleIndex = normalized.length() - 1;
        int maskLength = Math.max(4, lastVisibleIndex - prefixLength);
        return normalized.substring(0, prefixLength)
                + repeatMask(maskLength)
                + normalized.substring(lastVisibleIndex);
    }

    private static int getPlateMaskPrefixLength(String value) {
        // The prefix covers WJ, an optional separator and the province character, e.g. "WJ京12345"
        // keeps "WJ京".
        if (value.startsWith("WJ")) {
            int index = 2;
            if (index < value.length() && isPlateSeparator(value.charAt(index))) {
                index++;
            }
            return Math.min(value.length(), index + 1);
        }

        // Province and letter, plus a separator in third position if present; 使 and 领 plates keep
        // only their first character.
        int prefixLength = 2;
        if (value.length() > 2 && isPlateSeparator(value.charAt(2))) {
            prefixLength = 3;
        }
        if (value.charAt(0) == '使' || value.charAt(0) == '领') {
            prefixLength = 1;
        }
        return Math.min(prefixLength, value.length());
    }

    /**
     * Same character set as PLATE_SEPARATORS, so prefixes agree with what the pattern accepts.
     */
    private static boolean isPlateSeparator(char ch) {
        return ch == '·'
                || ch == '.'
                || ch == '。'
                || ch == '-'
                || Character.isWhitespace(ch);
    }

    /**
     * maskPlate always passes at least 4.
     */
    private static String repeatMask(int count) {
        StringBuilder mask = new StringBuilder();
        for (int i = 0; i < count; i++) {
            mask.append('*');
        }
        return mask.toString();
    }
}
