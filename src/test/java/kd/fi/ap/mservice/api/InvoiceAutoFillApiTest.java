/*
 * Tests the invoice auto-fill API against the in-memory DataStore. Each test reloads one JSON
 * fixture, sends a request map shaped like a host body, then checks two things: the answer's
 * counts and per-bill results, and the records read back from the store. Helpers unwrap the
 * answer's "results" list and the first result's computed entries. They also reload bills or entry
 * rows by id, so assertions see what was saved rather than copies handed out earlier.
 */
package kd.fi.ap.mservice.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class InvoiceAutoFillApiTest {

    /**
     * Bill 1 is in status A, with entry 101 (quantity 5, base unit 42) and entry 102 (quantity 0,
     * no base unit). Bill 2 is in status C. Bill 3 has entry 301 of quantity 6. For material 31,
     * coefficient 61 converts unit 41 to 42 at 12/1 and coefficient 62 converts unit 43 to 42 at
     * 1/3. Supplier 12 has status B and tax rate 52 has enable "0".
     */
    private static final String DATA = """
            {"bd_supplier": [{"id": 11, "number": "S1", "status": "C"}, {"id": 12, "number": "S2", "status": "B"}],
             "bd_rateofexchange": [{"id": 21, "number": "ERT-01"}],
             "bd_material": [{"id": 31, "masterid": 31, "number": "M1", "status": "C"}],
             "bd_measureunits": [{"id": 41, "number": "DOZ"}, {"id": 42, "number": "PCS"}, {"id": 43, "number": "THIRD"}],
             "bd_taxrate": [{"id": 51, "number": "V13", "taxrate": 13, "enable": "1"},
                            {"id": 52, "number": "V6", "taxrate": 6, "enable": "0"}],
             "bd_measureunitcoefficient": [
                {"id": 61, "material": 31, "currentunit": 41, "destunit": 42, "numerator": 12, "denominator": 1},
                {"id": 62, "material": 31, "currentunit": 43, "destunit": 42, "numerator": 1, "denominator": 3}],
             "ap_invoice": [
                {"id": 1, "billno": "B1", "billstatus": "A",
                 "entry": [{"id": 101, "quantity": 5, "e_baseunit": 42}, {"id": 102, "quantity": 0}]},
                {"id": 2, "billno": "B2", "billstatus": "C", "entry": []},
                {"id": 3, "billno": "B3", "billstatus": "A", "entry": [{"id": 301, "quantity": 6, "e_baseunit": 42}]}]}
            """;

    private final InvoiceAutoFillApi api = new InvoiceAutoFillApi();

    @BeforeEach
    void fillStore() {
        // Loading clears every record first, so a save made in one test never reaches the next.
        DataStore.load(new StringReader(DATA));
    }

    /** Sends one request body's "params" as the host does and answers its data. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> send(String params) {
        // Parsing with the store's Gson turns every JSON number into a BigDecimal, so an id such
        // as 1 arrives as BigDecimal rather than Double.
        return (Map<String, Object>) api.invoiceAutoFill(DataStore.GSON.fromJson(params, Map.class)).getData();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(Map<String, Object> data, int index) {
        return ((List<Map<String, Object>>) data.get("results")).get(index);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> computedEntry(Map<String, Object> data, int index) {
        // This always reads the first result's computed part; index only chooses among its
        // entries.
        Map<String, Object> computed = (Map<String, Object>) result(data, 0).get("computed");
        return ((List<Map<String, Object>>) computed.get("entries")).get(index);
    }

    private static DynamicObject bill(long id) {
        // Each call answers a fresh copy from the store, so it reflects only what save wrote.
        return BusinessDataServiceHelper.loadSingle(id, "ap_invoice", "id");
    }

    private static DynamicObject entry(long billId, int index) {
        return bill(billId).getDynamicObjectCollection("entry").get(index);
    }

    private static void assertNumber(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "60" matches 60.00 where equals would not.
        assertEquals(0, new BigDecimal(expected).compareTo(actual), () -> expected + " != " + actual);
    }

    @Test
    void batchCountsEachBillInRequestOrder() {
        // Bill 3's id is sent as text and is still expected to succeed, like the numeric ids. Bill
        // 2 fails on its status C.
        Map<String, Object> data = send("{\"bills\": [{\"id\": 1, \"billno\": \"B1\"}, {\"id\": 2, \"billno\": \"B2\"},"
                + " {\"id\": \"3\", \"billno\": \"B3\"}]}");

        assertEquals(2, data.get("successCount"));
        assertEquals(1, data.get("failCount"));
        assertEquals(List.of("B1", "B2", "B3"), List.of(result(data, 0).get("billno"),
                result(data, 1).get("billno"), result(data, 2).get("billno")));
        assertEquals(false, result(data, 1).get("success"));
        assertTrue(((String) result(data, 1).get("errorMsg")).endsWith("C"));

        // An empty bills list is rejected as a whole with PARAM_ERROR and no data, rather than
        // answering zero counts.
        CustomApiResult<Object> empty = api.invoiceAutoFill(Map.of("bills", List.of()));
        assertEquals("PARAM_ERROR", empty.getErrorCode());
        assertNull(empty.getData());
    }

    @Test
    void headFieldsAreLookedUpAndSaved() {
        Map<String, Object> data = send("{\"bills\": [{\"id\": 1, \"headFields\":"
                + " {\"receivablessupp_number\": \"S1\", \"exratetable_number\": \"ERT-01\"}}]}");

        assertEquals(true, result(data, 0).get("success"));
        DynamicObject saved = bill(1);
        // Supplier id 11 is expected in both receivablessupp and asstact, with asstacttype naming
        // the supplier entity.
        assertEquals(11L, saved.getLong("receivablessupp"));
        assertEquals(11L, saved.getLong("asstact"));
        assertEquals("bd_supplier", saved.getString("asstacttype"));
        assertEquals(21L, saved.getLong("exratetable"));
    }

    @Test
    void entryFieldsAreLookedUpAndBaseQuantityConverted() {
        Map<String, Object> data = send("{\"bills\": [{\"id\": 1, \"entryFields\": ["
                + "{\"entryId\": 101, \"material_number\": \"M1\", \"measureunit_number\": \"DOZ\", \"taxrateid_number\": \"V13\"},"
                + "{\"entryId\": 102, \"measureunit_number\": \"DOZ\"}]}]}");

        // 60 = quantity 5 × 12/1, from coefficient 61 (DOZ to PCS), because the entry's base unit
        // is 42.
        assertNumber("60", (BigDecimal) computedEntry(data, 0).get("e_baseunitqty"));
        assertNumber("13", (BigDecimal) computedEntry(data, 0).get("taxrate"));
        DynamicObject first = entry(1, 0);
        assertEquals(31L, first.getLong("material"));
        assertEquals(41L, first.getLong("measureunit"));
        assertEquals(42L, first.getLong("e_baseunit"));
        assertEquals(51L, first.getLong("taxrateid"));
        assertNumber("13", first.getBigDecimal("taxrate"));
        assertNumber("60", first.getBigDecimal("e_baseunitqty"));
        // Without a base unit the entry takes the new unit as its base unit.
        assertEquals(41L, entry(1, 1).getLong("e_baseunit"));
    }

    @Test
    void doCustomServiceAnswersTheUsageHint() {
        ApiResult hint = api.doCustomService(Map.of());

        assertTrue(hint.isSuccess());
        assertEquals("请使用具体的API接口：/invoiceAutoFill", hint.getData());
    }

    @Test
    void billsThatCannotBeHandledFailAndAreNotSaved() {
        // The four bills are one without an id, one with id 0, one whose id 9 is not in the store,
        // and bill 1, whose entry sends material_number as a number.
        Map<String, Object> data = send("{\"bills\": [{\"billno\": \"none\"}, {\"id\": 0}, {\"id\": 9},"
                + " {\"id\": 1, \"headFields\": {\"receivablessupp_number\": \"S1\"},"
                + "  \"entryFields\": [{\"entryId\": 101, \"material_number\": 7}]}]}");

        assertEquals(0, data.get("successCount"));
        assertEquals("收票单ID不能为空", result(data, 0).get("errorMsg"));
        // Id 0 is expected to be treated the same as a missing id.
        assertEquals("收票单ID不能为空", result(data, 1).get("errorMsg"));
        assertEquals("收票单不存在: 9", result(data, 2).get("errorMsg"));
        // Bill 1 fails even though supplier S1 exists, and getLong still answers 0 for
        // receivablessupp, so nothing of the failed bill was saved.
        assertEquals(0L, bill(1).getLong("receivablessupp"));

        // Null params give SYSTEM_ERROR, not PARAM_ERROR.
        CustomApiResult<Object> nullParams = api.invoiceAutoFill(null);
        assertEquals("SYSTEM_ERROR", nullParams.getErrorCode());
    }

    @Test
    void unmatchedNumbersLeaveFieldsAsTheyWere() {
        Map<String, Object> data = send("{\"bills\": [{\"id\": 1, \"headFields\":"
                + " {\"receivablessupp_number\": \"S2\", \"exratetable_number\": \"ERT-99\"}, \"entryFields\": ["
                + "{\"entryId\": 101, \"material_number\": \"M9\", \"measureunit_number\": \"KG\", \"taxrateid_number\": \"V6\"},"
                + "{\"entryId\": 999}]}]}");

        assertEquals(true, result(data, 0).get("success"));
        // Entry 999 is not in bill 1, so only entry 101 appears among the computed entries.
        assertEquals(1, ((List<?>) ((Map<?, ?>) result(data, 0).get("computed")).get("entries")).size());
        // Tax rate V6 exists but has enable "0", and no rate is expected from it.
        assertNull(computedEntry(data, 0).get("taxrate"));
        // With unit KG unmatched, the base quantity stays the quantity 5.
        assertNumber("5", (BigDecimal) computedEntry(data, 0).get("e_baseunitqty"));
        DynamicObject saved = bill(1);
        // Supplier S2 and ERT-99 match nothing here, so these fields stay empty as in the fixture.
        assertNull(saved.get("receivablessupp"));
        assertNull(saved.get("exratetable"));
        DynamicObject first = entry(1, 0);
        assertNull(first.get("material"));
        assertNull(first.get("measureunit"));
        assertNull(first.get("taxrateid"));
    }

    @Test
    void baseQuantityIsZeroWithoutQuantityAndRoundsTheCoefficient() {
        // Entry 102 has quantity 0. Entry 301 has quantity 6 and converts from THIRD to PCS by
        // coefficient 62, which is 1/3.
        send("{\"bills\": [{\"id\": 1, \"entryFields\": [{\"entryId\": 102, \"measureunit_number\": \"DOZ\"}]},"
                + " {\"id\": 3, \"entryFields\": [{\"entryId\": 301, \"material_number\": \"M1\", \"measureunit_number\": \"THIRD\"}]}]}");

        assertNumber("0", entry(1, 1).getBigDecimal("e_baseunitqty"));
        // 1.9999999998 rather than 2, because 1/3 is taken as 0.3333333333 before multiplying by
        // 6.
        assertNumber("1.9999999998", entry(3, 0).getBigDecimal("e_baseunitqty"));
    }
}
