/*
 * Validates arithmetic formula strings built from Chinese-named parameters, plain numbers, π, the
 * operators + - * / and ASCII parentheses, and reports the outcome as a map.
 * validateFormulaDetailed strips whitespace, checks parenthesis balance, then has
 * parseParenthesesBlocks validate each innermost (...) group and replace it with a placeholder
 * token, so validateSubFormula only ever sees flat operand/operator sequences. Structural failures
 * travel as IllegalArgumentException messages and are caught into the map. A separate regex pass
 * then checks decimal points, and on success extractParameters lists the distinct Chinese-led
 * names.
 */
package com.alleria.self_development.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 公式合法性校验工具类（支持 中文 + 数字 + 英文 + 英文括号 + 小数点）
 * 核心特性：
 * 1. 运算符：支持 + - * /，常量支持 π；
 * 2. 括号校验：英文圆括号成对，按层解析并逐层校验；
 * 3. 操作符边界校验：禁首/禁尾操作符，操作数与操作符交替出现；
 * 4. 除法校验：分母不能为 0；
 * 5. 数字校验：拦截多个小数点、小数点位置非法、孤立小数点；
 * 6. 输出参数：去重返回提取的中文参数；
 * 7. 错误输出：基于原始公式输出，含错误片段。
 */
public class FormulaValidatorUtils {
    // 私有化类 + 抛异常，禁止工具类实例化
    private FormulaValidatorUtils() {
        // Thrown even if the constructor is reached through reflection, so no instance can ever be
        // built.
        throw new AssertionError("禁止实例化工具类 FormulaValidatorUtils");
    }

    // 括号块解析后用于替换该块的操作数占位符
    private static final String PLACEHOLDER = "OPERAND_PLACEHOLDER";

    // 合法操作符：+ - * /（英文圆括号独立判断，不放入此集合）
    private static final Set<Character> OPERATORS = new HashSet<>(Arrays.asList('+', '-', '*', '/'));
    /**
     * Only "π" counts as a constant; isInvalidOperand strips one leading minus before the lookup,
     * so "-π" is accepted too.
     */
    private static final Set<String> CONSTANTS = new HashSet<>(Collections.singletonList("π"));

    /**
     * 详细版公式验证：
     * - 标准运算符（+ - * /）、常量 π 和英文括号嵌套；
     * - 分层解析（括号块逐层替换）+ 分层校验；
     * - 数字格式校验（多小数点/小数点位置非法拦截）；
     * - 返回 isValid、errorMessage，校验通过时附带提取的参数 parameters。
     */
    public static Map<String, Object> validateFormulaDetailed(String formula) {
        // "isValid" and "errorMessage" are set on every path, while "parameters" is added only
        // when all checks pass.
        Map<String, Object> result = new HashMap<>();
        String originalFormula = formula; // 保存原始公式，用于错误输出和参数提取

        // 1. 空值校验
        if (formula == null || formula.trim().isEmpty()) {
            // A null formula still formats, and the message then shows the text "null".
            result.put("isValid", false);
            result.put("errorMessage", String.format("公式不能为空 [原始公式：%s]", originalFormula));
            return result;
        }
        // 先剔除空格（仅校验有效符号，不影响后续分层解析和错误定位）
        formula = formula.replaceAll("\\s+", "");

        // 2. 英文括号成对校验
        if (!isEnglishParenthesesBalanced(formula)) {
            // Running the balance check first lets the block regex in parseParenthesesBlocks rely
            // on every "(" having a matching ")", so its repeated passes terminate.
            result.put("isValid", false);
            result.put("errorMessage", String.format("英文括号不匹配 [原始公式：%s]", originalFormula));
            return result;
        }

        // 3. 分层解析 + 嵌套层校验
        try {
            // Every structural error is raised as IllegalArgumentException carrying the full
            // message, and it is copied into the map as is.
            validateTopLevelFormula(formula, originalFormula);
        } catch (IllegalArgumentException e) {
            result.put("isValid", false);
            result.put("errorMessage", e.getMessage());
            return result;
        }

        // 4. 小数点规则 + 数字格式校验
        String numberFormatError = checkNumberFormatDetailed(formula, originalFormula);
        // Number format is checked only after the structure passes, so a structural error is
        // reported first when both exist.
        if (numberFormatError != null) {
            result.put("isValid", false);
            result.put("errorMessage", numberFormatError);
            return result;
        }

        // 5. 所有校验通过，返回参数+正确消息
        result.put("isValid", true);
        result.put("errorMessage", String.format("公式格式正确 [原始公式：%s]", originalFormula));
        // Parameters come from the whitespace-stripped text, so "总 额" is reported as "总额".
        result.put("parameters", extractParameters(formula)); // 提取参数（基于去空格后的公式，与校验一致，去重）

        return result;
    }

    /**
     * 顶层公式校验：先逐层解析括号块，再校验解析后的顶层公式
     */
    private static void validateTopLevelFormula(String formula, String originalFormula) {
        // 步骤1：再次清理空格（确保顶层公式无多余空格）
        String cleanFormula = formula.replaceAll("\\s+", "");
        if (cleanFormula.isEmpty()) {
            throw new IllegalArgumentException(String.format("公式不能为空 [原始公式：%s]", originalFormula));
        }

        // 步骤2：解析括号（从最内层开始，逐层处理嵌套）
        String parsedFormula = parseParenthesesBlocks(cleanFormula, originalFormula);

        // 步骤3：校验顶层解析结果
        validateSubFormula(parsedFormula, cleanFormula, originalFormula);
    }

    /**
     * 解析括号块（从内到外）：校验每个括号块的内容并用占位符替换
     */
    private static String parseParenthesesBlocks(String formula, String originalFormula) {
        // 正则：匹配内部不含英文圆括号的英文圆括号块（即当前最内层的括号块）
        Pattern outerBracketPattern = Pattern.compile("\\(([^()]*)\\)");
        // The pattern only matches a pair whose content has no parentheses. In "(甲+(1))" the first
        // find is therefore "(1)".
        Matcher matcher = outerBracketPattern.matcher(formula);
        StringBuffer sb = new StringBuffer();

        // Each find is one innermost block, scanned left to right. "(甲+1)*(乙-2)" becomes
        // "OPERAND_PLACEHOLDER*OPERAND_PLACEHOLDER" in a single pass. The recursive call on the
        // block's content returns it unchanged, because that content holds no parentheses.
        while (matcher.find()) {
            // 分组1：英文括号内的内容（如 (50) 中的 50）
            String innerContent = matcher.group(1);

            // 步骤1：括号内容不能为空
            if (innerContent.trim().isEmpty()) {
                // Whitespace was stripped earlier, so in practice only a literal "()" lands here.
                throw new IllegalArgumentException(String.format("英文括号内不能为空 [错误片段：()][原始公式：%s]", originalFormula));
            }

            // 步骤2：递归解析当前内层内容
            String parsedInner = parseParenthesesBlocks(innerContent, originalFormula);

            // 步骤3：校验当前层解析后的内容（包含变量、数字、操作符等）
            validateSubFormula(parsedInner, innerContent, originalFormula);

            // 步骤4：用占位符替换当前英文括号块，返回上层解析
            matcher.appendReplacement(sb, PLACEHOLDER);
        }

        // 拼接剩余内容（无英文括号的部分）
        matcher.appendTail(sb);
        // Replacing inner blocks exposes the next layer. "(甲+(1))" becomes
        // "(甲+OPERAND_PLACEHOLDER)" and then "OPERAND_PLACEHOLDER", and the recursion ends once no
        // "(" is left.
        String parsed = sb.toString();
        // 替换后外层括号变为最内层，继续解析直至不含括号
        return parsed.contains("(") ? parseParenthesesBlocks(parsed, originalFormula) : parsed;
    }

    /**
     * 校验子公式（单层解析后）的合法性
     */
    private static void validateSubFormula(String subFormula, String currentFormula, String originalFormula) {
        // An empty sequence has nothing to check and passes.
        if (subFormula.isEmpty()) {
            return;
        }
        // 分割子公式为“操作数”和“操作符”
        List<String> tokens = tokenizeFormula(subFormula);

        // 遍历校验所有单元，确保操作数/操作符隔位出现（isInvalidOperand 返回 true 表示操作数非法）
        for (int i = 0; i < tokens.size(); i++) {
            // The layout rule is operands at even indexes and operators at odd ones. For example,
            // "甲*2" tokenizes as ["甲","*","2"].
            String token = tokens.get(i);
            // 操作数位置（偶数下标）的 PLACEHOLDER 占位符直接判定为合法操作数；运算符位置的占位符按运算符校验
            if (token.equals(PLACEHOLDER) && i % 2 == 0) {
                // A placeholder stands for a whole bracket block, so at an operand index it is
                // accepted without further checks.
                continue;
            }
            // A standalone "-" at index 0 comes from input like "-+5", which tokenizes as
            // ["-","+","5"], or from "-" alone.
            if (i == 0) {
                // 第一个单元：单独的负号或操作数
                if ("-".equals(token)) {
                    // 负号后必须跟合法操作数或占位符
                    if (tokens.size() < 2 || isInvalidOperand(tokens.get(1)) && !tokens.get(1).equals(PLACEHOLDER)) {
                        throw new IllegalArgumentException(String.format(
                                "负号后必须跟有效参数/数字/常量 [错误片段：-%s][原始公式：%s]",
                                tokens.size() >= 2 ? tokens.get(1) : "", originalFormula));
                    }
                } else if (isInvalidOperand(token)) {
                    throw new IllegalArgumentException(String.format(
                            "公式开头必须是参数/数字/常量，当前为无效字符：%s [错误片段：%s][原始公式：%s]",
                            token, currentFormula, originalFormula));
                }
            } else if (i % 2 == 0) {
                // 偶数下标：必须是操作数（0,2,4,6 均为操作数）
                if (isInvalidOperand(token)) {
                    // Two operators in a row end up here. "5*+3" gives ["5","*","+","3"], and "+"
                    // at index 2 is rejected.
                    throw new IllegalArgumentException(String.format(
                            "运算符后必须跟有效参数/数字/常量，当前为无效字符：%s [错误片段：%s][原始公式：%s]",
                            token, currentFormula, originalFormula));
                }
            } else {
                // 奇数下标：必须是运算符（1,3,5 均为运算符）
                if (!isValidOperator(token)) {
                    // Adjacent operands are caught here. "5(1)" flattens to
                    // ["5","OPERAND_PLACEHOLDER"], and the placeholder at index 1 is not an
                    // operator.
                    throw new IllegalArgumentException(String.format(
                            "非法运算符或连续运算符：%s [错误片段：%s][原始公式：%s]",
                            token, currentFormula, originalFormula));
                }
                // 拦截除0操作：分母是零（如 5/0、a/-0 等）
                if ("/".equals(token) && i + 1 < tokens.size()) {
                    // Only literal denominators are inspected.
                    String nextToken = tokens.get(i + 1);
                    // 跳过PLACEHOLDER占位符，直接通过
                    if (nextToken.equals(PLACEHOLDER)) {
                        // This continue skips only the zero check for this operator; the loop
                        // still validates the placeholder at the next index.
                        continue;
                    }
                    // 拦截正负零（如"0"/"-0"均为除0场景）
                    if (nextToken.matches("^-?0+(\\.0+)?$")) {
                        throw new IllegalArgumentException(String.format(
                                "除法运算分母不能为0 [错误片段：/%s][原始公式：%s]",
                                nextToken, originalFormula));
                    }
                }
            }
        }

        // 禁止以运算符结尾（兜底校验最后一个单元）
        if (!tokens.isEmpty() && isValidOperator(tokens.get(tokens.size()-1))) {
            // The loop accepts an operator at an odd index, so "1+" (tokens ["1","+"]) is only
            // rejected by this final check.
            throw new IllegalArgumentException(String.format(
                    "公式不能以运算符[%s]结尾 [错误片段：%s][原始公式：%s]",
                    tokens.get(tokens.size()-1), currentFormula, originalFormula));
        }
    }

    /**
     * 公式分词：拆分为操作数、运算符和占位符，非运算符字符连续拼接为操作数
     */
    private static List<String> tokenizeFormula(String formula) {
        // Characters that are not + - * / accumulate into one operand until the next operator or
        // placeholder.
        List<String> tokens = new ArrayList<>();
        StringBuilder currentOperand = new StringBuilder();
        for (int i = 0; i < formula.length(); i++) {
            char c = formula.charAt(i);

            // 1. 优先判断占位符（完整匹配后再处理，避免字符拆分）
            if (c == 'O' && formula.startsWith(PLACEHOLDER, i)) {
                // 单独的负号紧跟括号块时，取负后的括号块仍是一个操作数
                if (currentOperand.length() > 0 && !"-".contentEquals(currentOperand)) {
                    // A text operand before a placeholder becomes its own token. A lone "-" is
                    // dropped, so "-(x)" flattens to a single placeholder token.
                    tokens.add(currentOperand.toString());
                }
                currentOperand.setLength(0);
                tokens.add(PLACEHOLDER);
                // Together with the loop's i++, this moves the index just past the placeholder.
                i += PLACEHOLDER.length() - 1; // 跳过占位符剩余字符
                continue;
            }

            // 2. 负号在起始位置或括号/运算符后时视为负数符号
            if (OPERATORS.contains(c)) {
                // 负号仅作为负数标记（i==0 或 前一个字符是运算符/括号），否则作为运算符
                boolean isNegativeSign = (c == '-') && (i == 0 ||
                        OPERATORS.contains(formula.charAt(i - 1)) ||
                        formula.charAt(i - 1) == '(');
                // A minus at the start or right after another operator becomes part of the
                // operand. "3--2" gives ["3","-","-2"], while "+5" gives ["+","5"] and fails as an
                // operand at index 0.
                if (isNegativeSign) {
                    currentOperand.append(c);
                } else {
                    // 3. 运算符：先封存当前操作数，再单独加运算符
                    if (currentOperand.length() > 0) {
                        tokens.add(currentOperand.toString());
                        currentOperand.setLength(0); // 重置拼接器
                    }
                    tokens.add(String.valueOf(c));
                }
            } else {
                // 4. 其他字符：无条件拼接到当前操作数
                currentOperand.append(c);
            }
        }

        // 封存最后一个拼接的操作数（避免尾端丢失）
        if (currentOperand.length() > 0) {
            // Without this, the last operand of "1+甲" would be lost.
            tokens.add(currentOperand.toString());
        }
        return tokens;
    }

    /**
     * 判断操作数是否非法：返回 true 表示非法，false 表示合法
     */
    private static boolean isInvalidOperand(String operand) {
        // Empty tokens arise only from odd input, and they are rejected outright.
        if (operand == null || operand.isEmpty()) {
            return true;
        }

        // 步骤1：剥离一个前导负号
        String checkOperand = operand.startsWith("-") ? operand.substring(1) : operand;

        // 步骤2：常量（如π）为合法操作数
        if (CONSTANTS.contains(checkOperand)) {
            return false;
        }

        // 步骤3：纯数字（整数或小数）为合法操作数
        if (checkOperand.matches("\\d+(\\.\\d+)?")) {
            // Accepts "12" and "3.5" but not "3." or ".5".
            return false;
        }

        // 步骤4：由中文/数字/英文/中文圆括号组成的字符串
        // 正则：[\u4e00-\u9fa5]=中文, 0-9=数字, a-zA-Z=英文, （）=中文圆括号
        if (checkOperand.matches("[\\u4e00-\\u9fa50-9a-zA-Z（）]+")) {
            // 含中文：视为参数，合法
            if (checkOperand.matches(".*[\\u4e00-\\u9fa5]+.*")) {
                // Accepts "面积2" or "单价（元）", but not "ab12", which has no CJK character.
                return false;
            }
            // 不含中文（如纯字母/字母数字组合）：非法
            return true;
        }

        // 步骤5：含其他字符，非法
        return true;
    }

    /**
     * 判断是否为合法运算符：仅匹配单个标准运算符 + - * /
     */
    private static boolean isValidOperator(String operator) {
        // A placeholder or a signed number such as "-5" is not an operator here, because only a
        // single character in OPERATORS qualifies.
        return operator != null && operator.length() == 1 && OPERATORS.contains(operator.charAt(0));
    }

    /**
     * 英文圆括号校验：仅校验英文 () 是否成对且顺序合法
     */
    private static boolean isEnglishParenthesesBalanced(String formula) {
        // Counts only ASCII parentheses; full-width （） are part of parameter names and are ignored
        // here.
        int balance = 0;
        for (char c : formula.toCharArray()) {
            // 仅处理英文圆括号 ()
            if (c == '(') {
                balance++;
            } else if (c == ')') {
                balance--;
                // Returning early catches wrong order: ")(" has equal counts but fails at its
                // first character.
                if (balance < 0) return false; // 多余的 )
            }
        }
        // Leftover "(" characters leave the count above zero.
        return balance == 0; // 多余的 ( 会导致 balance!=0
    }

    /**
     * 小数点规则+数字格式校验：返回错误信息，校验通过返回 null
     */
    private static String checkNumberFormatDetailed(String formula, String originalFormula) {
        // 步骤1：剔除中文圆括号（），避免括号干扰数字校验
        String cleanFormula = formula.replaceAll("[（）]", "");

        // 步骤2：规则1 - 拦截【多个小数点】（如 1.2.3）
        Pattern multiDotPattern = Pattern.compile("\\d+\\.\\d*\\.");
        // The check runs on the whole formula with full-width parentheses removed. It matches a
        // digit run followed by two dots, such as "1.2." in "1.2.3" or "1.." in "1..2".
        Matcher multiDotMatcher = multiDotPattern.matcher(cleanFormula);
        if (multiDotMatcher.find()) {
            String errorPart = multiDotMatcher.group();
            return String.format("数字格式错误：存在多个小数点 [%s] [错误片段：%s][原始公式：%s]",
                    errorPart, formula, originalFormula);
        }

        // 步骤3：规则2 - 拦截【小数点位置非法】：
        Pattern invalidDotPattern = Pattern.compile("\\.[\\u4e00-\\u9fa5()]|([^0-9.])\\.([^0-9.])");
        // Flags a dot followed by a CJK character or an ASCII parenthesis, as in "3.甲", or a dot
        // between two characters that are neither digits nor dots.
        Matcher invalidDotMatcher = invalidDotPattern.matcher(cleanFormula);
        if (invalidDotMatcher.find()) {
            String errorPart = invalidDotMatcher.group();
            return String.format("数字格式错误：小数点位置非法 [%s] [错误片段：%s][原始公式：%s]",
                    errorPart, formula, originalFormula);
        }

        // 步骤4：规则3 - 拦截【整个公式开头/结尾是孤立小数点】
        if (cleanFormula.matches("^(?:\\..*|.*\\D\\.)$")) {
            // Reached when the text starts with "." as in ".5+1", or ends with a non-digit then
            // ".", as in "甲+.".
            return String.format("数字格式错误：不能以孤立小数点开头或结尾 [错误片段：%s][原始公式：%s]",
                    formula, originalFormula);
        }

        // 所有校验通过，返回null
        return null;
    }

    /**
     * 提取公式中的中文参数：去重，保留出现顺序
     */
    public static List<String> extractParameters(String formula) {
        // Public and independent of validation, it returns an empty list for blank input rather
        // than null.
        List<String> parameters = new ArrayList<>();
        if (formula == null || formula.trim().isEmpty()) {
            return parameters;
        }

        // 正则：中文开头，后接中文/数字/英文/中文圆括号
        Pattern paramPattern = Pattern.compile("[\\u4e00-\\u9fa5][\\u4e00-\\u9fa50-9a-zA-Z（）]*");
        // Runs begin at a CJK character and keep going through letters, digits and full-width
        // parentheses. "a甲1" yields "甲1", because the leading letter is skipped.
        Matcher matcher = paramPattern.matcher(formula);

        while (matcher.find()) {
            String param = matcher.group();
            // A linear contains check keeps first-seen order. "单价*数量+单价" yields [单价, 数量].
            if (!parameters.contains(param)) {
                parameters.add(param);
            }
        }
        return parameters;
    }
}
