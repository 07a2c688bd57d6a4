/*
 * Back-fills supplier, exchange-rate table, material, unit and tax rate on ap_invoice bills by
 * looking each value up by its number and writing the matched record's id. The POST handler walks
 * the "bills" list and passes each map to processSingleBill, which loads the bill, rejects it
 * unless billstatus is "A", applies head fields and then entry fields, recomputes base-unit
 * quantity for each matched entry, and saves that bill alone. Each bill's outcome is a separate
 * result map, and the handler counts successes and failures from its "success" flag. No instance
 * state is shared between calls; only static constants and the logger are used.
 */
package kd.fi.ap.mservice.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 收票单补录更新接口
 *
 * 批量更新收票单主表/分录字段，支持批量处理、成功/失败分离
 *
 * 主表可补录字段：
 *   receivablessupp-应付单位、exratetable-汇率表、asstact-往来单位（联动）、asstacttype（联动）
 * 分录可补录字段：
 *   entry.material-物料、entry.measureunit-单位、entry.taxrateid-税率
 *   关联计算字段：entry.taxrate、entry.e_baseunitqty
 *
 * Method: POST
 */
@ApiController(value = "InvoiceAutoFillApi", desc = "收票单补录更新接口")
public class InvoiceAutoFillApi implements IBillWebApiPlugin {

    /**
     * Shared static logger; it records the outer handler's failures and every per-bill exception
     * before the error is turned into a result.
     */
    private static final Log logger = LogFactory.getLog(InvoiceAutoFillApi.class);

    /**
     * Passed as the resource project to every ResManager.loadKDString call, so localized messages
     * resolve from this module.
     */
    private static final String MODULE_NAME = "fi-ap-mservice";
    /**
     * Entity loaded and saved by processSingleBill.
     */
    private static final String ENTITY_AP_INVOICE = "ap_invoice";

    /**
     * 批量更新收票单补录字段（主表 + 分录）
     *
     * 请求体中每个收票单包含 headFields（主表字段）和 entryFields（分录字段列表）
     * 逐字段写入后调用 SaveServiceHelper 保存
     *
     * @param params 请求参数，包含待补录的收票单列表
     * @return 每个收票单的更新结果（成功数/失败数 + 明细）
     */
    @ApiPostMapping("/invoiceAutoFill")
    public CustomApiResult<@ApiResponseBody Object> invoiceAutoFill(
            @ApiParam(value = "params", required = true) Map<String, Object> params) {
        // Catches anything outside the per-bill handling, such as a null params map or a "bills"
        // value that is not a list; per-bill errors are caught inside processSingleBill and never
        // reach this catch.
        try {
            /* ===== 解析请求参数 ===== */

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> bills = (List<Map<String, Object>>) params.get("bills");
            // An empty list is rejected with PARAM_ERROR rather than returning zero counts.
            if (bills == null || bills.isEmpty()) {
                return buildErrorResult("PARAM_ERROR",
                        ResManager.loadKDString("参数 bills 不能为空", "InvoiceAutoFillApi_0", MODULE_NAME));
            }

            /* ===== 逐个处理收票单，收集结果 ===== */

            List<Map<String, Object>> results = new ArrayList<>(bills.size());
            int successCount = 0;
            int failCount = 0;

            // Bills are handled in request order, and results keeps the same order, so result i
            // belongs to input bill i; a failing bill does not stop the ones after it.
            for (Map<String, Object> billParam : bills) {
                Map<String, Object> result = processSingleBill(billParam);
                results.add(result);
                // A result without a "success" key counts as a failure; for example, three bills
                // with the second failing give successCount 2 and failCount 1.
                if (Boolean.TRUE.equals(result.get("success"))) {
                    successCount++;
                } else {
                    failCount++;
                }
            }

            /* ===== 构建返回结果 ===== */

            Map<String, Object> data = new HashMap<>();
            data.put("successCount", successCount);
            data.put("failCount", failCount);
            data.put("results", results);

            // The success response sets only data and leaves the error code unset;
            // buildErrorResult does the reverse.
            CustomApiResult<Object> apiResult = new CustomApiResult<>();
            apiResult.setData(data);
            return apiResult;

        } catch (Exception e) {
            // The full exception is logged, but only its message reaches the caller through
            // SYSTEM_ERROR.
            logger.error(ResManager.loadKDString("收票单补录更新异常", "InvoiceAutoFillApi_1", MODULE_NAME), e);
            return buildErrorResult("SYSTEM_ERROR",
                    String.format(ResManager.loadKDString("系统异常: %s", "InvoiceAutoFillApi_2", MODULE_NAME), e.getMessage()));
        }
    }

    /**
     * 处理单个收票单的补录更新
     *
     * 先校验单据状态（仅暂存态A允许补录），再写入主表和分录字段，最后保存
     * 任何步骤异常都会被 try-catch 捕获，返回 success=false + errorMsg
     *
     * @param billParam 单个收票单的补录参数，包含 id、headFields、entryFields
     * @return 处理结果，包含 billno/id/success/computed/errorMsg
     */
    private Map<String, Object> processSingleBill(Map<String, Object> billParam) {
        // billno and id are echoed even on failure so callers can match results; billno comes from
        // the request, not from the loaded bill.
        Map<String, Object> result = new HashMap<>();
        // toLong accepts numbers or numeric strings; an unparsable id becomes null and is reported
        // below as an empty id.
        Long billId = toLong(billParam.get("id"));
        String billNo = (String) billParam.get("billno");
        result.put("billno", billNo);
        result.put("id", billId);

        try {
            /* ===== 第一步：参数校验 ===== */

            if (billId == null || billId == 0L) {
                // An id of 0 is handled the same as a missing id.
                result.put("success", false);
                result.put("errorMsg", ResManager.loadKDString("收票单ID不能为空", "InvoiceAutoFillApi_3", MODULE_NAME));
                return result;
            }

            /* ===== 第二步：加载收票单 + 校验状态为暂存态A ===== */

            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(
                    billId, ENTITY_AP_INVOICE,
                    "id,billno,billstatus,receivablessupp,asstact,asstacttype,exratetable,"
                            + "entry.id,entry.material,entry.measureunit,entry.e_baseunit,entry.taxrateid,"
                            + "entry.taxrate,entry.quantity,entry.e_baseunitqty");

            // A missing bill is reported as a failure instead of throwing, so the batch goes on.
            if (invoice == null) {
                result.put("success", false);
                result.put("errorMsg", String.format(ResManager.loadKDString("收票单不存在: %s", "InvoiceAutoFillApi_4", MODULE_NAME), billId));
                return result;
            }

            /* ===== 校验单据状态为暂存态(A) ===== */
            String billStatus = invoice.getString("billstatus");
            // Only bills whose billstatus equals "A" are changed; any other value, null included,
            // returns a failure before any field is touched.
            if (!"A".equals(billStatus)) {
                result.put("success", false);
                result.put("errorMsg", String.format(ResManager.loadKDString("仅支持暂存态(A)的收票单，当前状态: %s", "InvoiceAutoFillApi_5", MODULE_NAME), billStatus));
                return result;
            }

            /* ===== 第三步：填充主表字段 ===== */

            @SuppressWarnings("unchecked")
            Map<String, Object> headFields = (Map<String, Object>) billParam.get("headFields");
            // Without headFields the head is left as loaded.
            if (headFields != null) {
                fillHeadFields(invoice, headFields);
            }

            /* ===== 第四步：填充分录字段 ===== */

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> entryFieldsList = (List<Map<String, Object>>) billParam.get("entryFields");
            // Starts empty, so a successful result always carries "computed", even when no entry
            // fields were sent.
            Map<String, Object> computed = new HashMap<>();
            if (entryFieldsList != null && !entryFieldsList.isEmpty()) {
                computed = fillEntryFields(invoice, entryFieldsList);
            }

            /* ===== 第五步：保存 ===== */

            SaveServiceHelper.save(new DynamicObject[]{invoice});

            // Reached only after the save returns; any exception in lookup, set or save jumps to
            // the catch instead.
            result.put("success", true);
            result.put("computed", computed);

        } catch (Exception e) {
            // The exception message becomes errorMsg; changes already made in memory to this bill
            // are not saved because the save step is skipped.
            logger.error(String.format(ResManager.loadKDString("处理收票单补录异常, billId=%s", "InvoiceAutoFillApi_6", MODULE_NAME), billId), e);
            result.put("success", false);
            result.put("errorMsg", e.getMessage());
        }
        return result;
    }

    /**
     * 填充主表补录字段
     *
     * 逻辑：
     * - 供应商编码（receivablessupp_number）→ 查询供应商 ID → 写入 asstact + asstacttype + receivablessupp
     * - 汇率表编码（exratetable_number）→ 查询汇率表 ID → 写入 exratetable
     *
     * 供应商填充同时写入 receivablessupp、asstact、asstacttype
     *
     * @param invoice    收票单数据包
     * @param headFields 主表补录字段（key=字段名+_number，value=编码值）
     */
    private void fillHeadFields(DynamicObject invoice, Map<String, Object> headFields) {
        /* ===== 供应商ID的查询并设置 ===== */

        String suppNumber = (String) headFields.get("receivablessupp_number");
        // An empty or missing supplier number skips the lookup; a number with no match under
        // status "C" is ignored, and the bill still succeeds.
        if (suppNumber != null && !suppNumber.isEmpty()) {
            DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier",
                    "id,number,name",
                    new QFilter[]{new QFilter("number", "=", suppNumber), new QFilter("status", "=", "C")});
            if (supplier != null) {
                // The same supplier id goes into receivablessupp and asstact, and asstacttype is
                // set to the entity name "bd_supplier", so the three fields stay consistent.
                long supplierId = supplier.getLong("id");
                invoice.set("receivablessupp", supplierId);
                invoice.set("asstact", supplierId);
                invoice.set("asstacttype", "bd_supplier");
            }
        }

        /* ===== 汇率表ID的查询并设置 ===== */

        String exrateNumber = (String) headFields.get("exratetable_number");
        // Unlike the supplier, this lookup filters on number only, with no status condition.
        if (exrateNumber != null && !exrateNumber.isEmpty()) {
            DynamicObject exrateQuery = QueryServiceHelper.queryOne("bd_rateofexchange",
                    "id",
                    new QFilter[]{new QFilter("number", "=", exrateNumber)});
            // No match leaves exratetable unchanged, with no error.
            if (exrateQuery != null) {
                invoice.set("exratetable", exrateQuery.getLong("id"));
            }
        }
    }

    /**
     * 填充分录补录字段并重算关联数据
     *
     * 逻辑：
     * 1. 遍历 entryFieldsList，按 entryId 匹配分录行
     * 2. 解析物料编码/单位编码/税率编码 → 查询对应实体 ID → 写入分录字段
     * 3. 每个匹配到的分录行调用 recalculateBaseQty 重算基本单位数量
     * 4. 返回每行的重算结果
     *
     * @param invoice          收票单数据包
     * @param entryFieldsList  分录补录字段列表（每个元素含 entryId 及待更新字段）
     * @return 重算结果摘要，key="entries"，value=每行计算结果列表
     */
    private Map<String, Object> fillEntryFields(DynamicObject invoice, List<Map<String, Object>> entryFieldsList) {
        // Entries come from the loaded bill, so only the entry properties named in loadSingle can
        // be read here.
        DynamicObjectCollection entries = invoice.getDynamicObjectCollection("entry");
        Map<String, Object> computedSummary = new HashMap<>();
        // One element is added per entry that is actually matched, so the list can be shorter than
        // the request.
        List<Map<String, Object>> entryResults = new ArrayList<>(entryFieldsList.size());

        for (Map<String, Object> entryParam : entryFieldsList) {
            Long entryId = toLong(entryParam.get("entryId"));
            // Entry requests with a missing or zero id are dropped with no result row.
            if (entryId == null || entryId == 0L) {
                continue;
            }

            /* ===== 找到对应分录 ===== */

            DynamicObject targetEntry = null;
            // Linear scan of the bill's entries; the first entry whose id matches is used.
            for (DynamicObject entry : entries) {
                if (entryId.equals(entry.getLong("id"))) {
                    targetEntry = entry;
                    break;
                }
            }

            // An entryId not found on this bill is skipped silently rather than failing the bill.
            if (targetEntry == null) {
                continue;
            }

            Map<String, Object> entryResult = new HashMap<>();
            // Each row is keyed by entryId so callers can tell which entry a computed value
            // belongs to.
            entryResult.put("entryId", entryId);

            /* ===== 填充物料 ===== */

            String materialNumber = (String) entryParam.get("material_number");
            // The material lookup requires status "C"; an unmatched number leaves the material
            // unchanged.
            if (materialNumber != null && !materialNumber.isEmpty()) {
                DynamicObject materialQuery = QueryServiceHelper.queryOne("bd_material",
                        "id,masterid",
                        new QFilter[]{new QFilter("number", "=", materialNumber), new QFilter("status", "=", "C")});
                if (materialQuery != null) {
                    // The entry's material field is set from masterid, not from the matched row's
                    // id.
                    targetEntry.set("material", materialQuery.getLong("masterid"));
                }
            }

            /* ===== 填充单位 ===== */

            String unitNumber = (String) entryParam.get("measureunit_number");
            // The unit lookup filters on number only.
            if (unitNumber != null && !unitNumber.isEmpty()) {
                DynamicObject unitQuery = QueryServiceHelper.queryOne("bd_measureunits",
                        "id",
                        new QFilter[]{new QFilter("number", "=", unitNumber)});
                if (unitQuery != null) {
                    long unitId = unitQuery.getLong("id");
                    targetEntry.set("measureunit", unitId);

                    /* 同时更新基本单位（如果当前为空） */
                    DynamicObject baseunit = targetEntry.getDynamicObject("e_baseunit");
                    // The base unit is filled only when empty; an existing base unit is kept, so
                    // measureunit and e_baseunit can differ and trigger a conversion later.
                    if (baseunit == null) {
                        targetEntry.set("e_baseunit", unitId);
                    }
                }
            }

            /* ===== 填充税率 ===== */

            String taxrateNumber = (String) entryParam.get("taxrateid_number");
            // The tax rate lookup requires enable = "1".
            if (taxrateNumber != null && !taxrateNumber.isEmpty()) {
                DynamicObject taxrateQuery = QueryServiceHelper.queryOne("bd_taxrate",
                        "id,taxrate",
                        new QFilter[]{new QFilter("number", "=", taxrateNumber), new QFilter("enable", "=", "1")});
                if (taxrateQuery != null) {
                    targetEntry.set("taxrateid", taxrateQuery.getLong("id"));
                    /* 同步更新分录上的税率值 */
                    BigDecimal taxRateValue = taxrateQuery.getBigDecimal("taxrate");
                    // The numeric rate is copied onto the entry along with the reference so both
                    // agree, and it is echoed in the entry result.
                    targetEntry.set("taxrate", taxRateValue);
                    entryResult.put("taxrate", taxRateValue);
                }
            }

            /* ===== 重算基本单位数量 ===== */

            recalculateBaseQty(targetEntry, entryResult);

            // Every matched entry is recalculated and reported, even when none of its three fields
            // were supplied.
            entryResults.add(entryResult);
        }

        // Single key "entries" wraps the per-entry rows returned as "computed".
        computedSummary.put("entries", entryResults);
        return computedSummary;
    }

    /**
     * 根据计量单位与基本单位的换算系数重算基本数量
     *
     * e_baseunitqty = quantity * conversionRate
     * 数量为空或为0时基本数量置为0
     * 如果数据库无换算系数记录，默认使用 1:1（即 conversionRate=1）
     *
     * @param entry       分录动态对象
     * @param entryResult 收集重算结果的 Map（输出 key=e_baseunitqty）
     */
    private void recalculateBaseQty(DynamicObject entry, Map<String, Object> entryResult) {
        BigDecimal quantity = entry.getBigDecimal("quantity");
        // A null or zero quantity sets the base quantity to 0 and skips every unit and material
        // lookup.
        if (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0) {
            entry.set("e_baseunitqty", BigDecimal.ZERO);
            entryResult.put("e_baseunitqty", BigDecimal.ZERO);
            return;
        }

        /* ===== 查询换算系数，默认1:1 ===== */

        BigDecimal conversionRate = BigDecimal.ONE;
        DynamicObject measureunit = entry.getDynamicObject("measureunit");
        DynamicObject baseunit = entry.getDynamicObject("e_baseunit");

        // If either unit is missing, conversionRate stays 1.
        if (measureunit != null && baseunit != null) {
            long unitId = measureunit.getLong("id");
            long baseUnitId = baseunit.getLong("id");
            // Identical units need no lookup; the rate stays 1.
            if (unitId != baseUnitId) {
                DynamicObject material = entry.getDynamicObject("material");
                long materialMasterId = 0L;
                if (material != null) {
                    materialMasterId = material.getLong("masterid");
                } else {
                    // Without a loaded material object the code reads "material.id" and looks up
                    // its masterid in bd_material.
                    long materialId = entry.getLong("material.id");
                    if (materialId > 0) {
                        DynamicObject matQuery = QueryServiceHelper.queryOne(
                                "bd_material", "masterid", new QFilter[]{
                                        new QFilter("id", "=", materialId)
                                });
                        if (matQuery != null) {
                            materialMasterId = matQuery.getLong("masterid");
                        }
                    }
                }
                // With no usable master id the conversion table is not queried and the rate stays
                // 1.
                if (materialMasterId > 0) {
                    conversionRate = getUnitConversionRate(materialMasterId, unitId, baseUnitId);
                }
            }
        }

        // No rounding is applied to the product; for example, quantity 5 with rate 12 gives 60.
        BigDecimal baseQty = quantity.multiply(conversionRate);
        entry.set("e_baseunitqty", baseQty);
        entryResult.put("e_baseunitqty", baseQty);
    }

    /**
     * 从单位换算表查询换算系数（分子/分母）
     *
     * 查询 bd_measureunitcoefficient，分子/分母即为换算系数
     * 未设置或分母为0时返回 BigDecimal.ONE（默认1:1）
     *
     * @param materialMasterId 物料主数据ID
     * @param fromUnitId       当前计量单位
     * @param toUnitId         基本计量单位
     * @return 换算系数（分子/分母）
     */
    private BigDecimal getUnitConversionRate(long materialMasterId, long fromUnitId, long toUnitId) {
        // The lookup is keyed by material master plus from-unit and to-unit.
        DynamicObject convObj = QueryServiceHelper.queryOne(
                "bd_measureunitcoefficient", "id,numerator,denominator", new QFilter[]{
                        new QFilter("material.masterid", "=", materialMasterId),
                        new QFilter("currentunit.id", "=", fromUnitId),
                        new QFilter("destunit.id", "=", toUnitId)
                });
        if (convObj != null) {
            BigDecimal numerator = convObj.getBigDecimal("numerator");
            BigDecimal denominator = convObj.getBigDecimal("denominator");
            // A missing numerator or denominator, or a zero denominator, falls through to the 1:1
            // default instead of dividing.
            if (numerator != null && denominator != null && denominator.compareTo(BigDecimal.ZERO) != 0) {
                // Rounded to 10 decimal places HALF_UP; for example, numerator 1 and denominator 3
                // give 0.3333333333, and a quantity of 6 then yields 1.9999999998.
                return numerator.divide(denominator, 10, RoundingMode.HALF_UP);
            }
        }
        // A missing conversion row gives 1, so the base quantity equals the quantity.
        return BigDecimal.ONE;
    }

    /**
     * 构建错误结果
     *
     * @param errorCode 错误码
     * @param message   错误描述
     * @return 错误响应
     */
    private CustomApiResult<Object> buildErrorResult(String errorCode, String message) {
        // Sets only the error code and message, with no data.
        CustomApiResult<Object> result = new CustomApiResult<>();
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

    /**
     * 安全地将 Object 转换为 Long
     * 支持 null / Long / Number / String 类型
     */
    private Long toLong(Object obj) {
        // Null maps to null, which callers treat as a missing id.
        if (obj == null) {
            return null;
        }
        if (obj instanceof Long) {
            return (Long) obj;
        }
        if (obj instanceof Number) {
            // Non-Long numbers are truncated by longValue, for example 12.9 becomes 12.
            return ((Number) obj).longValue();
        }
        try {
            // Strings are parsed strictly; "12.0" or " 12" fail and return null.
            return Long.parseLong(obj.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * API 默认入口方法，返回接口使用提示
     *
     * @param params API 请求参数
     * @return 功能说明消息
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // params are ignored; this entry point only returns a success message pointing to
        // /invoiceAutoFill.
        ApiResult apiResult = new ApiResult();
        apiResult.setData(ResManager.loadKDString("请使用具体的API接口：/invoiceAutoFill", "InvoiceAutoFillApi_7", MODULE_NAME));
        apiResult.setSuccess(true);
        return apiResult;
    }
}
