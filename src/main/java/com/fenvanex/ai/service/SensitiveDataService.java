/*
 * Scans the first sheet of an uploaded workbook cell by cell and classifies each non-blank value
 * with SensitiveDataPatterns, using the column's header text as context. It then either reports
 * what it found or rewrites the matching cells in place. Detection and masking share the same
 * helpers: getHeaderNames reads row 0 once, getHeaderName gives each cell its header, and
 * getCellValueAsString turns any cell type into text. Masking picks a strategy for each detected
 * type and applies hashing, random replacement, AES-GCM encryption or partial masking. It then
 * writes the new text back under a text-formatted style.
 */
package com.fenvanex.ai.service;

import com.fenvanex.ai.detector.SensitiveDataPatterns;
import com.fenvanex.ai.model.sensitive.MaskingConfig;
import com.fenvanex.ai.model.sensitive.MaskingStrategy;
import com.fenvanex.ai.model.sensitive.SensitiveCell;
import com.fenvanex.ai.model.sensitive.SensitiveDataResult;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 敏感数据检测与脱敏服务
 */
@Service
public class SensitiveDataService {

    private static final Logger logger = LoggerFactory.getLogger(SensitiveDataService.class);
    /**
     * AES in GCM mode with no padding. GCM_TAG_LENGTH is in bits (a 16-byte tag) and IV_LENGTH is
     * in bytes (the 12-byte nonce size that GCM takes directly).
     */
    private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 128;
    private static final int IV_LENGTH = 12;

    /**
     * 检测 Excel 中的敏感数据
     *
     * @param file Excel 文件
     * @param types 要检测的敏感数据类型列表，null 或空表示检测全部
     * @param language UI language: zh or en
     * @return 敏感数据检测结果
     */
    public SensitiveDataResult detectSensitiveData(MultipartFile file, List<String> types, String language) {
        logger.info("Detecting sensitive data, types: {}", types);

        // The counters and collections are filled in a single pass and copied into the result only
        // after the whole sheet has been read, so on failure the result carries just the error
        // message.
        SensitiveDataResult result = new SensitiveDataResult();
        List<SensitiveCell> details = new ArrayList<>();
        Map<String, Integer> summary = new HashMap<>();
        int totalCells = 0;
        int sensitiveCells = 0;
        // Declared outside the try so the finally block can close it; try-with-resources closes
        // only the input stream.
        Workbook workbook = null;

        try (InputStream is = file.getInputStream()) {
            workbook = WorkbookFactory.create(is);
            // Only the first sheet is examined; any other sheets are ignored.
            Sheet sheet = workbook.getSheetAt(0);
            List<String> headerNames = getHeaderNames(sheet);

            // Rows and cells that were never created in the file come back null and are skipped,
            // so totalCells counts only existing cells, blank ones included. Row 0 is scanned as
            // well, with no header context.
            for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                if (row == null) continue;

                for (int colIndex = 0; colIndex < row.getLastCellNum(); colIndex++) {
                    Cell cell = row.getCell(colIndex);
                    if (cell == null) continue;

                    totalCells++;
                    String cellValue = getCellValueAsString(cell);

                    if (cellValue != null && !cellValue.trim().isEmpty()) {
                        String headerName = getHeaderName(headerNames, rowIndex, colIndex);
                        // The value is trimmed before detection, the masking preview and storage,
                        // so surrounding spaces never affect matching.
                        String detectedType = SensitiveDataPatterns.detectType(cellValue.trim(), headerName);

                        // 检查是否需要检测此类型
                        if (detectedType != null && (types == null || types.isEmpty() || types.contains(detectedType))) {
                            sensitiveCells++;
                            summary.merge(detectedType, 1, Integer::sum);

                            String columnName = getColumnName(colIndex);
                            String maskingPreview = SensitiveDataPatterns.applyPartialMask(cellValue.trim(), detectedType);

                            // Rows are reported 1-based, as in Excel: rowIndex 4 at colIndex 2
                            // gives row 5 and the reference C5. Every hit gets the fixed
                            // confidence 95.
                            SensitiveCell sensitiveCell = new SensitiveCell(
                                    rowIndex + 1,
                                    columnName,
                                    columnName + (rowIndex + 1),
                                    cellValue.trim(),
                                    detectedType,
                                    95,
                                    maskingPreview
                            );
                            details.add(sensitiveCell);
                        }
                    }
                }
            }

            result.setTotalCells(totalCells);
            result.setSensitiveCells(sensitiveCells);
            result.setSummary(summary);
            result.setDetails(details);
            result.setRiskLevel(calculateRiskLevel(sensitiveCells, totalCells));
            result.setRecommendations(generateRecommendations(summary, language));

        } catch (Exception e) {
            logger.error("Error detecting sensitive data", e);
            // On failure the partly built counts are dropped and the exception message becomes the
            // only recommendation.
            result.setRecommendations(Arrays.asList("Error: " + e.getMessage()));
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception ex) {
                    logger.warn("Error closing workbook after sensitive data detection", ex);
                }
            }
        }

        return result;
    }

    /**
     * 应用脱敏策略
     *
     * @param file Excel 文件
     * @param config 脱敏配置
     * @return 脱敏结果（含脱敏后的 Workbook）
     */
    public MaskingResult applyMasking(MultipartFile file, MaskingConfig config) {
        logger.info("Applying masking with config: {}", config);

        MaskingResult result = new MaskingResult();
        int maskedCount = 0;
        Workbook workbook = null;

        try (InputStream is = file.getInputStream()) {
            workbook = WorkbookFactory.create(is);
            Sheet sheet = workbook.getSheetAt(0);
            List<String> headerNames = getHeaderNames(sheet);
            // The cache keeps one text-formatted copy per original style index, shared by all
            // masked cells. Masking many cells therefore adds only as many styles as there are
            // distinct original styles.
            Map<Short, CellStyle> textStyleCache = new HashMap<>();

            for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                Row row = sheet.getRow(rowIndex);
                if (row == null) continue;

                for (int colIndex = 0; colIndex < row.getLastCellNum(); colIndex++) {
                    Cell cell = row.getCell(colIndex);
                    if (cell == null) continue;

                    String cellValue = getCellValueAsString(cell);
                    // Blank cells are skipped before detection, as in detectSensitiveData.
                    if (cellValue == null || cellValue.trim().isEmpty()) continue;

                    String headerName = getHeaderName(headerNames, rowIndex, colIndex);
                    String detectedType = SensitiveDataPatterns.detectType(cellValue.trim(), headerName);
                    // Only types that have a strategy in the config are rewritten; detected values
                    // of any other type keep their original content.
                    if (detectedType != null && config.getStrategies() != null) {
                        MaskingStrategy strategy = config.getStrategies().get(detectedType);
                        if (strategy != null) {
                            String maskedValue = applyStrategy(cellValue.trim(), detectedType, strategy);
                            writeMaskedCellValue(workbook, cell, maskedValue, textStyleCache);
                            maskedCount++;
                        }
                    }
                }
            }

            result.setMaskedCount(maskedCount);
            result.setWorkbook(workbook);
            // Ownership of the open workbook passes to the result, and clearing the local stops
            // the finally block from closing it, so the caller must close it. On failure the
            // result keeps a null workbook and a zero count, and the workbook is closed here.
            workbook = null;

        } catch (Exception e) {
            logger.error("Error applying masking", e);
        } finally {
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (Exception ex) {
                    logger.warn("Error closing workbook after masking failure", ex);
                }
            }
        }

        return result;
    }

    /**
     * Replaces a cell's content with masked text while keeping its look. Cells that have no style
     * share the cache entry for index 0.
     */
    private void writeMaskedCellValue(Workbook workbook,
                                      Cell cell,
                                      String maskedValue,
                                      Map<Short, CellStyle> textStyleCache) {
        CellStyle originalStyle = cell.getCellStyle();
        short originalStyleIndex = originalStyle != null ? originalStyle.getIndex() : 0;
        CellStyle textStyle = textStyleCache.computeIfAbsent(originalStyleIndex, key -> {
            CellStyle style = workbook.createCellStyle();
            if (originalStyle != null) {
                style.cloneStyleFrom(originalStyle);
            }
            // "@" is Excel's text format, so the masked string is shown as text and not read back
            // as a number or date.
            style.setDataFormat(workbook.createDataFormat().getFormat("@"));
            return style;
        });

        // Blanking the cell first drops any earlier numeric or formula content, so the cell ends
        // up holding only the string.
        cell.setBlank();
        cell.setCellStyle(textStyle);
        cell.setCellValue(maskedValue);
    }

    /**
     * Dispatches on the strategy's type string. Any unrecognised type falls back to partial
     * masking, the same transform used for the detection preview.
     */
    private String applyStrategy(String value, String type, MaskingStrategy strategy) {
        switch (strategy.getType()) {
            case "PARTIAL_MASK":
                return SensitiveDataPatterns.applyPartialMask(value, type);

            case "HASH_REPLACE":
                return hashValue(value, strategy.getSalt());

            case "RANDOM_REPLACE":
                return generateRandomValue(type);

            case "ENCRYPT":
                return encryptValue(value, strategy.getSalt());

            default:
                return SensitiveDataPatterns.applyPartialMask(value, type);
        }
    }

    /**
     * Produces a deterministic token: the same value and salt always give the same output, so
     * masked values can still be matched against each other. A null salt hashes the value alone.
     */
    private String hashValue(String value, String salt) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String input = value + (salt != null ? salt : "");
            byte[] hash = digest.digest(input.getBytes());

            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Each byte is masked to 0–255 and padded to two hex digits, so byte 0x0A becomes
                // "0a" and not "a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            // Keeps the first 16 hex characters, which is 8 of the 32 digest bytes, after the
            // HASH_ prefix.
            return "HASH_" + hexString.substring(0, 16);
        } catch (Exception e) {
            // Any failure gives a fixed placeholder instead of throwing, so the masking pass goes
            // on.
            return "***HASHED***";
        }
    }

    /**
     * Builds a fresh value shaped like the type and unrelated to the original, so repeated runs
     * give different output.
     */
    private String generateRandomValue(String type) {
        Random random = new Random();
        switch (type) {
            case "phone":
                // Starts with 1, then a digit from 3 to 9 (nextInt(7) gives 0–6), then eight
                // zero-padded random digits.
                return "1" + (3 + random.nextInt(7)) + String.format("%08d", random.nextInt(100000000));
            case "id_card":
                // Three zero-padded groups of 6, 8 and 4 digits give an 18-digit string.
                return String.format("%06d", random.nextInt(1000000)) +
                        String.format("%08d", random.nextInt(100000000)) +
                        String.format("%04d", random.nextInt(10000));
            case "bank_card":
                // Every value in the drawn range, with the upper bound excluded, already has 16
                // digits.
                return String.format("%16d", random.nextLong(1000000000000000L, 9999999999999999L));
            case "email":
                return "user" + random.nextInt(10000) + "@example.com";
            case "plate":
                return generateRandomPlate(random);
            default:
                return "***MASKED***";
        }
    }

    private String generateRandomPlate(Random random) {
        String provinces = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ";
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";

        StringBuilder plate = new StringBuilder();
        plate.append(provinces.charAt(random.nextInt(provinces.length())));
        plate.append(letters.charAt(random.nextInt(letters.length())));
        for (int i = 0; i < 5; i++) {
            plate.append(chars.charAt(random.nextInt(chars.length())));
        }
        return plate.toString();
    }

    private String encryptValue(String value, String salt) {
        try {
            // The key is the first 16 bytes of SHA-256 over the salt, giving AES-128. Equal salts
            // always give the same key. Without a salt there is no key material, so only the
            // placeholder is returned.
            if (salt == null || salt.isEmpty()) {
                return "***ENCRYPTED***";
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] keyHash = digest.digest(salt.getBytes(StandardCharsets.UTF_8));
            byte[] keyBytes = Arrays.copyOf(keyHash, 16);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            // A new random IV is made on each call, so encrypting the same value twice gives
            // different output. GCM requires that an IV never repeats under one key.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmSpec);

            // doFinal returns the ciphertext with the 16-byte authentication tag appended.
            byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            // The output is the IV followed by the ciphertext and tag, Base64-encoded after the
            // ENCv1_ prefix. Reading it back means splitting off the first IV_LENGTH bytes and
            // using the same key derived from the salt.
            ByteBuffer buffer = ByteBuffer.allocate(iv.length + cipherText.length);
            buffer.put(iv);
            buffer.put(cipherText);

            return "ENCv1_" + Base64.getEncoder().encodeToString(buffer.array());
        } catch (Exception e) {
            // Any crypto failure returns the same placeholder as a missing salt, so the two cases
            // look the same in the output.
            return "***ENCRYPTED***";
        }
    }

    /**
     * Maps the share of sensitive cells to a level using strict thresholds. For example, 12 of 100
     * (0.12) is critical, and 5 of 100 (0.05) is not above 0.05 and so is medium. One of 100 is
     * low, and so is an empty sheet.
     */
    private String calculateRiskLevel(int sensitiveCells, int totalCells) {
        if (totalCells == 0) return "low";

        double ratio = (double) sensitiveCells / totalCells;
        if (ratio > 0.1) return "critical";
        if (ratio > 0.05) return "high";
        if (ratio > 0.01) return "medium";
        return "low";
    }

    private List<String> generateRecommendations(Map<String, Integer> summary, String language) {
        List<String> recommendations = new ArrayList<>();
        // Any language other than "en" (case-insensitive), including null, gets Chinese text.
        boolean isZh = !"en".equalsIgnoreCase(language);

        // Adds one line per detected type; HashMap iteration gives no fixed order.
        for (Map.Entry<String, Integer> entry : summary.entrySet()) {
            String typeName = SensitiveDataPatterns.getTypeName(entry.getKey(), language);
            if (isZh) {
                recommendations.add(String.format("检测到%d个%s，建议脱敏处理", entry.getValue(), typeName));
            } else {
                recommendations.add(String.format("Found %d %s(s), recommend masking", entry.getValue(), typeName));
            }
        }

        return recommendations;
    }

    private String getCellValueAsString(Cell cell) {
        if (cell == null) {
            return null;
        }

        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                // Date-formatted numbers come back through Date.toString, so detection sees the
                // JVM's default date text and not the format shown in the sheet.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue().toString();
                }
                double numValue = cell.getNumericCellValue();
                // Whole numbers drop the trailing .0 so long digit strings can still be matched:
                // 13800138000.0 becomes "13800138000". Fractional values keep the Double.toString
                // form.
                if (numValue == (long) numValue) {
                    return String.valueOf((long) numValue);
                }
                return String.valueOf(numValue);
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                // Formula cells report their cached result: text first, then the number, and
                // finally the formula text if neither read works. Unlike plain numeric cells, a
                // numeric formula result keeps its .0.
                try {
                    return cell.getStringCellValue();
                } catch (Exception e) {
                    try {
                        return String.valueOf(cell.getNumericCellValue());
                    } catch (Exception ex) {
                        return cell.getCellFormula();
                    }
                }
            // Blank, error and other cell types give null, which callers treat as empty.
            default:
                return null;
        }
    }

    /**
     * Converts a 0-based index to Excel letters in bijective base 26. For 27: 27%26=1 gives B,
     * then 27/26-1=0 puts A in front, giving AB.
     */
    private String getColumnName(int columnIndex) {
        StringBuilder columnName = new StringBuilder();
        while (columnIndex >= 0) {
            columnName.insert(0, (char) ('A' + columnIndex % 26));
            columnIndex = columnIndex / 26 - 1;
        }
        return columnName.toString();
    }

    /**
     * Reads row 0 as headers. Missing header cells become empty strings, so each list position
     * stays aligned with its column index.
     */
    private List<String> getHeaderNames(Sheet sheet) {
        List<String> headerNames = new ArrayList<>();
        Row headerRow = sheet.getRow(0);
        if (headerRow == null) {
            return headerNames;
        }

        for (int colIndex = 0; colIndex < headerRow.getLastCellNum(); colIndex++) {
            Cell cell = headerRow.getCell(colIndex);
            String value = getCellValueAsString(cell);
            headerNames.add(value != null ? value.trim() : "");
        }
        return headerNames;
    }

    /**
     * Row 0 gets no header, so header cells are classified by their value alone. Out-of-range
     * columns and blank headers also give null.
     */
    private String getHeaderName(List<String> headerNames, int rowIndex, int colIndex) {
        if (rowIndex == 0 || headerNames == null || colIndex < 0 || colIndex >= headerNames.size()) {
            return null;
        }
        String headerName = headerNames.get(colIndex);
        return headerName == null || headerName.isBlank() ? null : headerName;
    }

    /**
     * 脱敏结果包装类
     */
    public static class MaskingResult {
        private int maskedCount;
        /**
         * Holds an open workbook when masking succeeds; whoever receives it must close it.
         */
        private Workbook workbook;

        public int getMaskedCount() { return maskedCount; }
        public void setMaskedCount(int maskedCount) { this.maskedCount = maskedCount; }
        public Workbook getWorkbook() { return workbook; }
        public void setWorkbook(Workbook workbook) { this.workbook = workbook; }
    }
}
