/*
 * Recomputes formula-based engine parameter values and writes them back to the database.
 * dailyCalculate reads every model parameter row through a view. convertMap builds a name → model
 * id → value lookup from the rows that are not formulas. Each formula is then rewritten with known
 * numeric values and evaluated by the JavaScript ScriptEngine. Each result goes back into the same
 * lookup, so formulas that depend on other formulas can resolve in a later round, for up to five
 * rounds. init must run before dailyCalculate so the engine is set.
 */
package com.alleria.self_development.job;

import com.alleria.self_development.common.BusinessDatabase;
import com.alleria.self_development.domain.view.CalculationParameterView;
import com.alleria.self_development.exception.CommonException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 每日更新参数计算定时任务
 *
 */
@Service
public class ParameterValueCalculationTimer {
    private static final Logger log = LoggerFactory.getLogger(ParameterValueCalculationTimer.class);

    @Resource
    private BusinessDatabase bd;

    /**
     * Set once by init and shared by every calculateExpression call. If getEngineByName finds no
     * JavaScript engine it returns null, eval then throws inside calculateExpression, and every
     * formula ends up counted as failed.
     */
    private ScriptEngine scriptEngine;


    @PostConstruct
    public void init() {
        // 初始化脚本引擎
        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        this.scriptEngine = scriptEngineManager.getEngineByName("JavaScript");
    }

    /**
     * 返回参数名称-型号id-参数值的map关系
     *
     * @param list 参数版本列表
     * @return 分组后的map
     */
    public static Map<String, Map<String, String>> convertMap(List<CalculationParameterView> list) {
        // A null list gives an empty lookup, so no formula can have any name replaced.
        if (list == null) {
            return new HashMap<>();
        }
        // Formula rows are excluded, so only entered values seed the lookup. Duplicates keep the
        // later row. For example, rows (A, m1, "2"), (A, m1, "3") and (B, m2, "5") give {A={m1=3},
        // B={m2=5}}.
        return list.stream()
            // 过滤空值
            .filter(Objects::nonNull)
            // 过滤参数值不为空的数据
            .filter(param -> param.getParameterValue() != null)
            // 排除“公式计算”源
            .filter(param -> !"公式计算".equals(param.getParameterSource())).filter(item -> item.getParameterName() != null && item.getModelId() != null)  // 确保键值不为 null
            .collect(Collectors.groupingBy(
                CalculationParameterView::getParameterName,
                Collectors.toMap(
                    // key: 型号id
                    CalculationParameterView::getModelId,
                    // value: 参数值 或 name(若无值)
                    item -> item.getParameterValue() != null ? item.getParameterValue() : item.getParameterName(),
                    // 键冲突时保留新值（或根据业务规则调整）
                    (existing, replacement) -> replacement
                )
            ));
    }
    /**
     * 每日定时计算参数值任务
     */
    @Scheduled(cron = "${job.parameter-calculation.cron:0 0 1 * * ?}")
    @Transactional
    public void dailyCalculate() {
        log.info("开始执行{}参数计算任务", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        int totalParameters = 0;

        int tcParameters = 0;
        int updatedFromTC = 0;
        int failedToUpdateFromTC = 0;

        List<CalculationParameterView> toUpdate = new ArrayList<>();
        int successCount = 0;
        int failureCount = 0;
        int updatedCount = 0;
        int dbUpdateFailures = 0; // 统计数据库更新失败数

        // -------------------------- 第零步：查询所有型号参数值 --------------------------
        List<CalculationParameterView> parameterValues = bd.getBusinessDatabase()
            .viewQueryMode(true)
            .view("getModelParameterValue")
            .doQuery(CalculationParameterView.class);
        totalParameters = parameterValues.size();
        log.info("共查询到{}个参数配置", totalParameters);
        if (parameterValues.isEmpty()) {
            log.info("无参数配置，跳过计算");
        }
        log.info("从中台更新参数完成，共处理{}个TC参数，成功{}个，失败{}个", tcParameters, updatedFromTC, failedToUpdateFromTC);

        // Serves as both input and output of the loop below, because each computed result is
        // written back into it.
        Map<String, Map<String, String>> currentValues = convertMap(parameterValues);

        // -------------------------- 第一步：筛选需要计算的公式参数 --------------------------
        List<CalculationParameterView> formulaParamsList = parameterValues.stream()
            .filter(p -> "公式计算".equals(p.getParameterSource()))
            .collect(Collectors.toList());

        int calculatedParameters = formulaParamsList.size();
        int round = 0;
        int MAX_ROUNDS = 5; // 最大循环轮次（避免无限循环）
        Set<String> computedKeys = new HashSet<>(); // 已计算成功的参数key（modelId|parameterId|parameterName）
        Map<String, String> errors = new HashMap<>(); // 记录错误信息

        // -------------------------- 第二步：循环计算公式类参数 --------------------------
        boolean changed;
        // The loop ends after a round that computes nothing new, or after the fifth round. A
        // formula that uses another formula's result succeeds one round after that result appears.
        // For example, if D = C*2 comes before C = A+B in the list, round 1 computes only C, round
        // 2 computes D, and round 3 changes nothing, which ends the loop.
        do {
            changed = false;
            round++;

            for (CalculationParameterView param : formulaParamsList) {
                String modelId = param.getModelId();
                String paramName = param.getParameterName();
                String paramId = param.getParameterId();
                // The key combines model id, parameter id and name, so one parameter is tracked
                // separately per model. A null part becomes the text "null" through string
                // concatenation.
                String key = modelId + "|" + paramId + "|" + paramName;

                // 已计算成功则跳过
                if (computedKeys.contains(key)) {
                    continue;
                }

                // Anything thrown here, such as a NullPointerException from a null formula, leaves
                // the row uncomputed with its message in errors, which is reported later.
                try {
                    // 2.1 替换公式中的参数名为实际取值
                    String replacedFormula = replaceParametersInFormula(
                        param.getNumberOrFormula(),
                        currentValues,
                        modelId,
                        paramName
                    );

                    // 2.2 尝试计算公式
                    Double result = calculateExpression(replacedFormula);
                    // calculateExpression returns null when the expression is rejected, when eval
                    // throws, or when the result is not a Number.
                    if (result != null) {
                        // The result is rounded to two decimals, for example 3.14159 → "3.14". The
                        // rounded text, not the raw double, is what later formulas for the same
                        // model substitute.
                        String formattedResult = String.format("%.2f", result);
                        // 计算成功：记录已计算、更新缓存、设置参数值
                        currentValues
                            .computeIfAbsent(paramName, k -> new HashMap<>())
                            .put(modelId, formattedResult);
                        param.setParameterValue(formattedResult);

                        computedKeys.add(key);
                        changed = true;
                    } else {
                        // 计算失败：记录错误原因
                        errors.put(key, "替换公式：'" + replacedFormula + "'无法计算,原公式为：'" + param.getNumberOrFormula()+"'");
                    }

                } catch (Exception e) {
                    // 公式替换/计算异常：记录原因，视为本轮未计算成功
                    errors.put(key, "公式替换或计算异常：" + e);
                }
            }
        } while (changed && round < MAX_ROUNDS);

        // -------------------------- 第三步：统计计算结果 --------------------------
        for (CalculationParameterView param : formulaParamsList) {
            // The key must be built exactly as in the loop above, or successful rows would be
            // counted as failures.
            String key = param.getModelId() + "|" + param.getParameterId() + "|" + param.getParameterName();
            if (computedKeys.contains(key)) {
                successCount++;
                toUpdate.add(param);
            } else {
                String err = errors.get(key);
                if (err != null) {
                    log.error("机型【{}】的参数【{}】最终计算失败，{}", param.getProductNumber(), param.getParameterName(), err);
                } else {
                    log.error("机型【{}】的参数【{}】最终计算失败，无具体错误信息", param.getProductNumber(), param.getParameterName());
                }
                // The value is cleared and the row is still queued. The write step skips null
                // values, however, so the stored value of a failed formula is left as it was.
                param.setParameterValue(null);
                toUpdate.add(param);
                failureCount++;
            }
        }

        log.info("公式计算参数完成，共处理{}个计算参数，成功{}个，失败{}个",
            calculatedParameters, successCount, failureCount);

        // -------------------------- 第四步：批量更新参数值到数据库 --------------------------
        if (!toUpdate.isEmpty()) {
            for (CalculationParameterView param : toUpdate) {
                try {
                    // 仅在有计算值时更新数据库中的参数值
                   if (param.getParameterValue() != null) {
                       bd.getBusinessDatabase()
                           .table("engine_param_detail")
                           .eq("id", param.getId())
                           .update("parameter_value", param.getParameterValue())
                           .doUpdate();
                   }
                   // Counts every queued row whose handling did not throw, including rows skipped
                   // for having no value.
                   updatedCount++;
                } catch (Exception e) {
                    // A failed update is logged and counted, and the loop goes on with the
                    // remaining rows.
                    log.error("参数【{}】更新数据库失败：{}", param.getParameterName(), e.getMessage(), e);
                    dbUpdateFailures++;
                }
            }
            log.info("{}参数计算完成，成功处理{}个参数，失败{}个参数，更新{}个参数，数据库更新失败{}个",
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                successCount, failureCount, updatedCount, dbUpdateFailures);
        } else {
            log.info("{}参数计算完成，无需更新任何参数", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        }
        // 输出汇总统计信息
        log.info("{}参数计算任务结束，总参数数{}，TC参数{}(成功{}，失败{})，计算参数{}(成功{}，失败{})，数据库更新{}(失败{})",
            LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
            totalParameters, tcParameters, updatedFromTC, failedToUpdateFromTC,
            calculatedParameters, successCount, failureCount, updatedCount, dbUpdateFailures);
    }

    /**
     * 替换公式中的参数名为实际取值（精准替换，避免误替换）
     *
     * @param formula          原始公式
     * @param currentValueMap  参数名-当前取值映射
     * @param modelId          当前型号ID（用于查找已计算的参数值）
     * @param currentParamName 当前计算的参数名（不参与替换）
     * @return 替换后的可计算公式
     */
    private String replaceParametersInFormula(String formula,
                                              Map<String, Map<String, String>> currentValueMap,
                                              String modelId,
                                              String currentParamName) {
        // 1. 特殊字符替换
        String result = formula.replace("π", "Math.PI");

        // 2. 取出除当前参数外的所有“已知参数名”（按长度降序，避免短名称误替换长名称的一部分）
        List<String> knownParams = currentValueMap.keySet().stream()
            .filter(name -> !Objects.equals(name, currentParamName))
            .sorted((a, b) -> Integer.compare(b.length(), a.length()))
            .collect(Collectors.toList());

        // 3. 逐个替换参数名为实际值（核心：带字符边界校验）
        for (String paramName : knownParams) {
            // 3.1 获取当前参数的实际值
            String value = getParameterValue(currentValueMap, paramName, modelId);
            // getParameterValue returns the name itself when no value exists, so the equality test
            // catches "no value". Any name left in the formula later fails the character check in
            // isSafeExpression.
            if (value == null || value.equals(paramName) || !isNumeric(value)) {
                continue;
            }

            // 3.2 转义特殊字符，避免正则表达式冲突
            String escaped = Pattern.quote(paramName);

            // 3.3 仅替换“独立出现的参数名”（前后不能是中文、字母、数字、括号）
            String pattern = "(?<![\u4E00-\u9FA5a-zA-Z0-9（）])" + escaped + "(?![\u4E00-\u9FA5a-zA-Z0-9（）])";
            // The lookarounds stop replacement inside longer names. Sorting by length puts longer
            // names first. For example, with P=100 and N=50 for this model, "P/N" becomes
            // "100/50", which evaluates to 2.0 and is stored as "2.00". A negative value goes in
            // brackets, so "A-B" with B=-5 becomes "10-(-5)" and not "10--5". Numeric values
            // contain no $ or \, so the replacement text is taken literally.
            result = result.replaceAll(pattern, value.startsWith("-") ? "(" + value + ")" : value);
        }

        // Only the first step turns π into Math.PI. Every other change is a name replaced by a
        // numeric value.
        return result;
    }

    /**
     * 获取参数当前取值（优先返回已计算值）
     *
     * @param valueMap  参数值映射
     * @param paramName 参数名
     * @param modelId   型号ID
     * @return 参数取值（无有效取值时返回参数名）
     */
    private String getParameterValue(Map<String, Map<String, String>> valueMap,
                                     String paramName,
                                     String modelId) {
        Map<String, String> modelValues = valueMap.get(paramName);
        if (modelValues != null) {
            // The lookup is per model, so a value for the same parameter on another model is never
            // used.
            String value = modelValues.get(modelId);
            // 有有效取值则返回，否则返回参数名本身
            return (value != null && !value.trim().isEmpty()) ? value : paramName;
        }
        // The name is returned instead of null so the caller can detect a missing value by
        // comparing with the name.
        return paramName; // 未找到取值时返回参数名
    }

    /**
     * 判断字符串是否为有效数字
     *
     * @param str 待判断字符串
     * @return 是否为有效数字
     */
    private boolean isNumeric(String str) {
        // 过滤null、空字符串
        if (str == null || str.isEmpty()) {
            return false;
        }

        // 尝试解析为浮点数（支持小数、负数）
        try {
            // Double.parseDouble accepts forms such as "2.5", "-3" and "1e3", and it ignores
            // surrounding whitespace.
            Double.parseDouble(str);
            return true; // 解析成功则为数字
        } catch (NumberFormatException e) {
            return false; // 解析失败则非数字
        }
    }

    /**
     * 校验表达式安全性（防止恶意代码执行）
     *
     * @param expression 待校验表达式
     * @return 是否安全
     */
    private boolean isSafeExpression(String expression) {
        // 仅允许：数字、基本运算符、Math类内置函数、括号
        String safePattern = "^[0-9+\\-*/().\\sMathPIEsincostanlogsqrtabs]+$";
        // The pattern is a character set, not a word list: the string may use, in any order, only
        // digits, + - * / ( ) . whitespace, and the letters found in Math, PI, E and the listed
        // function names. Any unreplaced Chinese or other parameter name fails here.
        if (!expression.matches(safePattern)) {
            return false;
        }

        // 禁止包含危险关键字（如java、class、runtime等）
        String[] dangerousKeywords = {"java", "class", "runtime", "exec", "system", "process", "file", "import"};
        for (String keyword : dangerousKeywords) {
            // The whole expression is lowercased before searching, so a keyword is matched in any
            // letter case, such as "Class". A word like "class", whose letters all belong to the
            // allowed set, is caught only by this check.
            if (expression.toLowerCase().contains(keyword)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 计算表达式（适配Math内置函数和数学字符）
     *
     * @param expression 替换后的公式
     * @return 计算结果（失败返回null）
     */
    private Double calculateExpression(String expression) throws CommonException {
        try {
            // 校验表达式安全性
            if (!isSafeExpression(expression)) {
                return null;
            }

            // 使用ScriptEngine计算（效率较低，可替换为更高效的表达式引擎，如Aviator、Spring EL）
            Object result = scriptEngine.eval(expression);

            // A Number result is widened to double. Any other result, such as a string, a boolean
            // or null, yields null and counts as a failed calculation.
            return (result instanceof Number) ? ((Number) result).doubleValue() : null;
        } catch (Exception e) {
            // Evaluation errors are logged and turned into null, so one bad formula never stops
            // the run.
            log.warn("{}导致计算失败: {}", e.getMessage(), expression, e);
            return null;
        }
    }
}
