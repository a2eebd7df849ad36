/*
 * Runs the sp setup business actions against HostTestSupport and checks what each one does with an
 * XML event document. The actions cover contract and document deletion, price structures and
 * revisions, split keys, line item and transaction templates, object relations and validations.
 * Most tests seed tables through HostTestSupport.sql, build objects with o and p, and run the
 * action through run. They then use ok to require status 0 and an exact, ordered list of calls.
 * Some tests also read rows back with HostTestSupport.rows or inspect the event document
 * afterwards, because some actions rewrite that document.
 */
package com.ec.revn.sp.model.ejb;

import static org.junit.Assert.assertEquals;

import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.revn.HostTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.dom4j.Element;
import org.junit.Before;
import org.junit.Test;

/**
 * Contract, price, split-key and template setup actions of sp on the stand-in host.
 */
public class SpSetupJobsTest {
    /**
     * Shared timestamp for most objects. Depending on the action, the expected calls render it
     * either as 2020-01-01 00:00:00 or as the bare date 2020-01-01.
     */
    private static final String DAY = "2020-01-01T00:00:00";

    /**
     * JUnit runs this before every test method, so HostTestSupport.start runs once per test and
     * not once for the class.
     */
    @Before
    public void start() throws Exception {
        HostTestSupport.start();
    }

    /** A property: "NAME=value", "NAME=value/status" or "NAME=value/status/datarevtext". */
    private static String p(String spec) {
        // The limit of 2 splits only at the first '=', so a value could itself contain '='. A spec
        // with no '=' at all leaves nv with one element, and nv[1] throws.
        String[] nv = spec.split("=", 2);
        // The limit of -1 keeps empty parts. "END_DATE=" gives v = [""], so the datavalue is ''.
        // "PRICE_CONCEPT_NAME=Gas//concept" gives ["Gas", "", "concept"], so the status is empty
        // and the datarevtext is concept.
        String[] v = nv[1].split("/", -1);
        // Example: "CURRENCY_CODE=EUR/modify/euro" becomes <property name='CURRENCY_CODE'
        // datavalue='EUR' status='modify' datarevtext='euro'/>. The status and datarevtext
        // attributes appear only when v has that many parts.
        return "<property name='" + nv[0] + "' datavalue='" + v[0] + "'"
                + (v.length > 1 ? " status='" + v[1] + "'" : "")
                + (v.length > 2 ? " datarevtext='" + v[2] + "'" : "") + "/>";
    }

    /** An object of the status; a property spec "#text" is its id. */
    private static String o(String status, String... props) {
        // Every object gets the name X. Only the status attribute varies, so an object with a
        // datarevtext of its own must be written by hand.
        StringBuilder sb = new StringBuilder("<object name='X' status='" + status + "'>");
        for (String prop : props) {
            // Example: "#PL2$OIL$FREIGHT$2020-02-01T00:00:00" becomes
            // <id>PL2$OIL$FREIGHT$2020-02-01T00:00:00</id>. Tests that use such ids also register
            // key columns through keys, in the same order as the $-separated parts.
            sb.append(prop.startsWith("#") ? "<id>" + prop.substring(1) + "</id>" : p(prop));
        }
        return sb.append("</object>").toString();
    }

    private static UserEventResponse run(Class<?> type, UserEvent event) throws Exception {
        return HostTestSupport.action(type, event);
    }

    /**
     * Lets a test pass object XML strings directly; they are wrapped into one data document before
     * the action runs.
     */
    private static UserEventResponse run(Class<?> type, String... objects) throws Exception {
        return run(type, event(objects));
    }

    private static UserEvent event(String... objects) throws Exception {
        // Objects are appended with no separator. With no objects the document is just
        // <data></data>.
        StringBuilder sb = new StringBuilder("<data>");
        for (String object : objects) {
            sb.append(object);
        }
        return HostTestSupport.event(sb.append("</data>").toString());
    }

    private static void ok(UserEventResponse response, String... calls) throws Exception {
        // The response text is the failure message, so a non-zero status shows the action's own
        // error.
        assertEquals(response.getText(), 0, response.getStatusCode());
        // The whole list must match in order and in length; an action that makes no calls is
        // expected to leave an empty list.
        assertEquals(Arrays.asList(calls), HostTestSupport.calls());
    }

    private static void keys(String className, String... properties) throws Exception {
        // KEY_ORDER starts at 1 and follows argument order. For keys("CONTRACT", "OBJECT_ID",
        // "DAYTIME"), OBJECT_ID gets 1 and DAYTIME gets 2.
        for (int i = 0; i < properties.length; i++) {
            HostTestSupport.sql("INSERT INTO DAO_META (CLASS_NAME, PROPERTY_NAME, IS_KEY, KEY_ORDER) VALUES ('"
                    + className + "', '" + properties[i] + "', 'Y', " + (i + 1) + ")");
        }
    }

    @Test
    public void companySplitsBankAccountUpdatesAKnownRelationAndInsertsNewOnesWithTheirOwnEndDates() throws Exception {
        // R1 already exists, so the object that carries id R1 is expected to update this row, not
        // insert a new relation.
        HostTestSupport.sql("INSERT INTO OBJECTS_RELATION (OBJECT_ID, FROM_OBJECT_ID, TO_OBJECT_ID) VALUES ('R1', 'C1', 'BA1')");
        // Written by hand because each object needs a datarevtext attribute of its own, which o
        // cannot set. That datarevtext reaches the last argument of the expected InsNewObjRel
        // calls.
        String doc = "<data><object status='modify' datarevtext='moved'><id>R1</id>" + p("TO_OBJECT_ID=BA2") + "</object>"
                + "<object status='modify' datarevtext='old'><id></id>" + p("TO_OBJECT_ID=BA4") + p("CONTRACT_OBJ_ID=C1")
                + p("START_DATE=2020-01-01T00:00:00") + p("END_DATE=2022-12-31T00:00:00") + p("ROLE_NAME=BANK_ACCOUNT") + "</object>"
                + "<object status='modify' datarevtext='new'><id></id>" + p("TO_OBJECT_ID=BA3") + p("CONTRACT_OBJ_ID=C1")
                + p("START_DATE=2020-02-01T00:00:00") + p("END_DATE=") + p("ROLE_NAME=BANK_ACCOUNT") + "</object></data>";
        // The two objects with an empty id each insert a relation with their own dates, cut to the
        // day. The empty END_DATE becomes null, and R1 produces no call.
        ok(run(CompanySplitsBankAccountBusinessAction.class, HostTestSupport.event(doc)),
                "EcDp_Objects.InsNewObjRel(C1, BA4, BANK_ACCOUNT, 2020-01-01, 2022-12-31, tester, null, old)",
                "EcDp_Objects.InsNewObjRel(C1, BA3, BANK_ACCOUNT, 2020-02-01, null, tester, null, new)");
        // R1's row now points to BA2 and carries the user and the object's datarevtext moved.
        assertEquals(Arrays.asList("BA2, tester, moved"),
                HostTestSupport.rows("SELECT TO_OBJECT_ID, LAST_UPDATED_BY, REV_TEXT FROM OBJECTS_RELATION"));
    }

    @Test
    public void contractDeleteDeletesAContractEndingOnItsStartDate() throws Exception {
        keys("CONTRACT", "OBJECT_ID", "DAYTIME");
        // The id C1$2020-01-01T00:00:00 is split by the CONTRACT key columns. A start date equal
        // to the end date leads to one DelContract call for C1.
        ok(run(ContractDeleteBusinessAction.class, o("modify", "#C1$" + DAY, "OBJECT_START_DATE=" + DAY, "OBJECT_END_DATE=" + DAY)),
                "EcDp_Contract_Setup.DelContract(C1, tester)");
    }

    @Test
    public void contractDocDeleteDeletesEachModifiedDocumentAtItsEndDate() throws Exception {
        keys("CONTRACT_DOC", "OBJECT_ID", "DAYTIME");
        // Only the modify object is deleted, at its own OBJECT_END_DATE with time. The unchanged
        // CD2 produces no call.
        ok(run(ContractDocDeleteBusinessAction.class, o("modify", "#CD1$" + DAY, "OBJECT_END_DATE=2020-06-30T00:00:00"),
                o("unchanged", "#CD2$" + DAY, "OBJECT_END_DATE=" + DAY)),
                "EcDp_Contract_Setup.DelContractDoc(CD1, 2020-06-30 00:00:00, tester)");
    }

    @Test
    public void createTransTemplateRunsTheGivenFunctionThenSetsSortOrderAndValueAdjustment() throws Exception {
        String contract = "C0000000000000000000000000000001";
        // The alias routes the InsNewTransTempl call to a Java method, and the EC_CALL_RESULT row
        // names TT9 as its result. Both TT1 and TT9 are related to the contract.
        HostTestSupport.sql(
                "CREATE ALIAS EcDp_Contract_Setup.InsNewTransTempl FOR \"recorder.EcDp_Contract_Setup.InsNewTransTempl.call\"",
                "INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('EcDp_Contract_Setup.InsNewTransTempl', 'TT9')",
                "INSERT INTO OBJECTS (OBJECT_ID, CLASS_NAME) VALUES ('TT1', 'TRANSACTION_TEMPLATE'), ('TT9', 'TRANSACTION_TEMPLATE')",
                "INSERT INTO OBJECTS_RELATION (FROM_OBJECT_ID, TO_OBJECT_ID) VALUES ('" + contract + "', 'TT1'), ('"
                        + contract + "', 'TT9')");
        // The event carries an empty data document plus two extra arguments, the SQL text of the
        // call and type=function, which is what this action runs.
        UserEventResponse response = run(CreateTransTemplateBusinessAction.class, HostTestSupport.event("<data/>",
                "sql=call EcDp_Contract_Setup.InsNewTransTempl('" + contract + "', to_date('" + DAY
                        + "','YYYY-MM-DD\"T\"HH24:MI:SS'))", "type=function"));
        // After the given call, the template whose id came back, TT9, gets SORT_ORDER 300 and
        // VALUE_ADJUSTMENT 1.0 at the call's date.
        ok(response, "EcDp_Contract_Setup.InsNewTransTempl(" + contract + ", 2020-01-01 00:00:00)",
                "EcDp_Objects.SetObjAttrValue(TT9, 2020-01-01 00:00:00, SORT_ORDER, 300)",
                "EcDp_Objects.SetObjAttrValue(TT9, 2020-01-01 00:00:00, VALUE_ADJUSTMENT, 1.0)");
        // The id from the seeded result is also handed back to the caller as the returnValue
        // attribute.
        assertEquals("TT9", response.getAttribute("returnValue"));
    }

    @Test
    public void deleteContTextItemTurnsARemovalIntoAnEndDateOnTheStartDate() throws Exception {
        UserEvent event = event(o("remove", "OBJECT_START_DATE=" + DAY, "OBJECT_END_DATE="));
        // No calls are expected; the action only edits the document in place.
        ok(run(DeleteContTextItemBusinessAction.class, event));
        // The remove status is rewritten to modify, and the next assertion shows the empty end
        // date replaced by the start date.
        assertEquals("modify", event.getDocument().valueOf("/data/object/@status"));
        assertEquals(DAY, event.getDocument().valueOf("/data/object/property[@name='OBJECT_END_DATE']/@datavalue"));
    }

    @Test
    public void deletePriceRevisionDeletesEachRemovedRevision() throws Exception {
        // Only the remove object leads to a deletion, with its DAYTIME cut to the date. The
        // unchanged P2 produces none.
        ok(run(DeletePriceRevisionBusinessAction.class, o("remove", "OBJECT_ID=P1", "DAYTIME=2020-03-01T00:00:00"),
                o("unchanged", "OBJECT_ID=P2", "DAYTIME=" + DAY)),
                "EcDp_Price.DeletePriceRevision(P1, 2020-03-01)");
    }

    @Test
    public void generalPricesTable1SavesOnlyTheModifiedCodes() throws Exception {
        // CAT1 has status unchanged and is skipped. Each modified code is written with its
        // datarevtext as the last argument, so euro for the currency, and null for UOM_CODE, which
        // has none.
        ok(run(GeneralPricesTable1BusinessAction.class, o("modify", "OBJECT_ID=P1", "DAYTIME=" + DAY,
                "COMPANY_CATEGORY_CODE=CAT1/unchanged", "CURRENCY_CODE=EUR/modify/euro", "UOM_CODE=MWH/modify")),
                "EcDp_Objects.SetObjAttrText(P1, 2020-01-01 00:00:00, CURRENCY_CODE, EUR, null, null, tester, euro)",
                "EcDp_Objects.SetObjAttrText(P1, 2020-01-01 00:00:00, UOM_CODE, MWH, null, null, tester, null)");
    }

    @Test
    public void generalPricesTable1WritesNoCodeThatALaterObjectLacks() throws Exception {
        // Each object writes only the codes it carries. P1 gets no UOM_CODE call and P2 no
        // CURRENCY_CODE call, although the other object had one.
        ok(run(GeneralPricesTable1BusinessAction.class, o("modify", "OBJECT_ID=P1", "DAYTIME=" + DAY, "CURRENCY_CODE=EUR/modify"),
                o("modify", "OBJECT_ID=P2", "DAYTIME=" + DAY, "UOM_CODE=MWH/modify")),
                "EcDp_Objects.SetObjAttrText(P1, 2020-01-01 00:00:00, CURRENCY_CODE, EUR, null, null, tester, null)",
                "EcDp_Objects.SetObjAttrText(P2, 2020-01-01 00:00:00, UOM_CODE, MWH, null, null, tester, null)");
    }

    @Test
    public void insNewContractTextItemCreatesTheItemWithItsAttributesAndDeletesRemovedOnes() throws Exception {
        // This seeded result is the id of the new item, TI9, which the following attribute calls
        // target.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('EcDp_Objects.InsNewToObj', 'TI9')");
        // SORT_ORDER is written through SetObjAttrValue, while the text columns go through
        // SetObjAttrText. The remove object TI7 is deleted at its own start date.
        ok(run(InsNewContractTextItemBusinessAction.class, o("create", "OBJECT_ID=", "CONTRACT_DOC_OBJECT_ID=CD1",
                "OBJECT_START_DATE=" + DAY, "SORT_ORDER=10/create", "COLUMN1=Terms/create",
                "TEXT_ITEM_COLUMN_TYPE=SINGLE_COLUMN/create"),
                o("remove", "OBJECT_ID=TI7", "OBJECT_START_DATE=2019-01-01T00:00:00")),
                "EcDp_Objects.InsNewToObj(CD1, CONTRACT_DOC, CONTRACT_TEXT_ITEM, CONTEXTITEM, CONTEXTITEM, "
                        + "2020-01-01 00:00:00, null, tester)",
                "EcDp_Objects.SetObjAttrValue(TI9, 2020-01-01 00:00:00, SORT_ORDER, 10, null, null, tester, null)",
                "EcDp_Objects.SetObjAttrText(TI9, 2020-01-01 00:00:00, COLUMN1, Terms, null, null, tester, null)",
                "EcDp_Objects.SetObjAttrText(TI9, 2020-01-01 00:00:00, TEXT_ITEM_COLUMN_TYPE, SINGLE_COLUMN, null, null, "
                        + "tester, null)",
                "EcDp_Objects.DelObj(TI7, 2019-01-01 00:00:00, tester)");
    }

    @Test
    public void insNewContractTextItemCreatesEveryNewItemWithItsOwnText() throws Exception {
        // The ARGS patterns tie each result to the first argument of the call, so the item created
        // under CD1 is expected to get TI1 and the one under CD2 to get TI2.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Objects.InsNewToObj', 'CD1,%', 'TI1'), "
                + "('EcDp_Objects.InsNewToObj', 'CD2,%', 'TI2')");
        // Each created item's text is set on its own id right after its creation, so the calls
        // alternate between creation and text.
        ok(run(InsNewContractTextItemBusinessAction.class,
                o("create", "CONTRACT_DOC_OBJECT_ID=CD1", "OBJECT_START_DATE=" + DAY, "COLUMN1=One/create"),
                o("create", "CONTRACT_DOC_OBJECT_ID=CD2", "OBJECT_START_DATE=" + DAY, "COLUMN1=Two/create")),
                "EcDp_Objects.InsNewToObj(CD1, CONTRACT_DOC, CONTRACT_TEXT_ITEM, CONTEXTITEM, CONTEXTITEM, "
                        + "2020-01-01 00:00:00, null, tester)",
                "EcDp_Objects.SetObjAttrText(TI1, 2020-01-01 00:00:00, COLUMN1, One, null, null, tester, null)",
                "EcDp_Objects.InsNewToObj(CD2, CONTRACT_DOC, CONTRACT_TEXT_ITEM, CONTEXTITEM, CONTEXTITEM, "
                        + "2020-01-01 00:00:00, null, tester)",
                "EcDp_Objects.SetObjAttrText(TI2, 2020-01-01 00:00:00, COLUMN1, Two, null, null, tester, null)");
    }

    @Test
    public void insNewContractTextItemRefusesAColumnOver500CharactersBeforeAnyCall() throws Exception {
        // COLUMN1 holds 501 characters, one more than the limit in the error text.
        UserEventResponse response = run(InsNewContractTextItemBusinessAction.class, o("create", "OBJECT_ID=",
                "CONTRACT_DOC_OBJECT_ID=CD1", "OBJECT_START_DATE=" + DAY, "TEXT_ITEM_COLUMN_TYPE=SINGLE_COLUMN/create",
                "COLUMN1=" + String.join("", Collections.nCopies(501, "x")) + "/create"));
        // Status 2 with the ERR-00001 message, and the empty call list below shows the check runs
        // before any call, including the item creation.
        assertEquals(2, response.getStatusCode());
        assertEquals("ERR-00001: Each column should not contain more than 500 characters in a single column row.",
                response.getText());
        assertEquals(Collections.emptyList(), HostTestSupport.calls());
    }

    @Test
    public void insertNewPriceStructInsertsCreatedAndDeletesRemovedRows() throws Exception {
        // This existing row is the one the remove object names by its three values.
        HostTestSupport.sql("INSERT INTO CONT_PRICE_STRUCT (OBJECT_ID, PRODUCT_OBJECT_ID, PRICE_CONCEPT_OBJECT_ID) "
                + "VALUES ('PS1', 'PR1', 'PC1')");
        // No calls are expected; both the insert and the delete show up only in the table.
        ok(run(InsertNewPriceStructBusinessAction.class, o("create", "OBJECT_ID=PS1", "PRODUCT_OBJECT_ID=PR2",
                "PRICE_CONCEPT_OBJECT_ID=PC2", "DAYTIME=" + DAY),
                o("remove", "OBJECT_ID=PS1", "PRODUCT_OBJECT_ID=PR1", "PRICE_CONCEPT_OBJECT_ID=PC1")));
        // Only the created row remains. Its last two columns hold the user and the DAYTIME of the
        // created object.
        assertEquals(Arrays.asList("PS1, PR2, PC2, tester, 2020-01-01 00:00:00"),
                HostTestSupport.rows("SELECT * FROM CONT_PRICE_STRUCT"));
    }

    @Test
    public void insertPriceElementSetAllCopiesEachPairOfTheStructure() throws Exception {
        HostTestSupport.sql("INSERT INTO CONT_PRICE_STRUCT (OBJECT_ID, PRODUCT_OBJECT_ID, PRICE_CONCEPT_OBJECT_ID) "
                + "VALUES ('PS1', 'PR1', 'PC1'), ('PS1', 'PR2', 'PC2'), ('PS2', 'PR3', 'PC3')");
        // PS1 has two product and price concept pairs, and each is copied at DAYTIME (2020-06-01),
        // not START_DATE. PS2's pair is left alone.
        ok(run(InsertPriceElementSetAllBusinessAction.class, o("create", "OBJECT_ID=PS1", "DAYTIME=2020-06-01T00:00:00",
                "START_DATE=" + DAY, "END_DATE=")),
                "EcDp_Contract.InsNewPriceElementSet(PS1, PR1, PC1, 2020-06-01 00:00:00, tester)",
                "EcDp_Contract.InsNewPriceElementSet(PS1, PR2, PC2, 2020-06-01 00:00:00, tester)");
    }

    @Test
    public void postSaveAddSplitKeyCreatesACompanyChildKey() throws Exception {
        // One child split key is created for the split member, typed COMPANY and PERCENTAGE, with
        // DAYTIME cut to the date.
        ok(run(PostSaveAddSplitKeyBusinessAction.class, o("create", "OBJECT_ID=SK1", "SPLIT_MEMBER_ID=CO1", "DAYTIME=" + DAY)),
                "EcDp_Split_Key.InsNewChildSplitKey(SK1, CO1, COMPANY, PERCENTAGE, 2020-01-01)");
    }

    @Test
    public void priceElementConfigValidationStoresAndChecksFactorElementsOnly() throws Exception {
        // The FACTOR object stores its factor basis and then reads the element value with a final
        // null argument. The FIXED object produces no calls.
        ok(run(PriceElementConfigValidationBusinessAction.class, o("modify", "PRICE_BASIS_CODE=FACTOR",
                "FACTOR_BASIS=BASE", "OBJECT_ID=P1", "PRICE_ELEMENT_OBJECT_ID=PE1", "PRODUCT_OBJECT_ID=PR1",
                "PRICE_CONCEPT_OBJECT_ID=PC1", "DAYTIME=" + DAY), o("modify", "PRICE_BASIS_CODE=FIXED", "FACTOR_BASIS=BASE")),
                "EcDp_Contract.SetPriceElementFactorBasis(P1, PE1, PR1, PC1, BASE, 2020-01-01 00:00:00, tester)",
                "EcDp_Contract.GetPriceElemVal(P1, PE1, PR1, PC1, 2020-01-01 00:00:00, null)");
    }

    @Test
    public void productDescriptionValidatorAcceptsAnItemOnTheValuePointNode() throws Exception {
        // The node item PNI1 sits on node N2, and the seeded stream version's to-node is also N2.
        // The value point is seeded as TO_NODE.
        HostTestSupport.sql("INSERT INTO OV_PRODUCT_NODE_ITEM (OBJECT_ID, NODE_ID, DAYTIME) VALUES ('PNI1', 'N2', DATE '2020-01-01')",
                "INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('Ec_Stream_Item_Version.Value_Point', 'TO_NODE'), "
                        + "('Ec_Stream_Item.Stream_Id', 'S1'), ('Ec_Strm_Version.To_Node_Id', 'N2')");
        // The object has no DAYTIME, so the date 2020-01-01 in the lookups matches the node item's
        // DAYTIME. The value point TO_NODE is followed by a stream lookup and its to-node lookup.
        ok(run(ProductDescriptionValidatorBusinessAction.class, o("modify", "STREAM_ITEM_ID=SI1", "PRODUCT_NODE_ITEM_ID=PNI1")),
                "Ec_Stream_Item_Version.Value_Point(SI1, 2020-01-01 00:00:00, <=)", "Ec_Stream_Item.Stream_Id(SI1)",
                "Ec_Strm_Version.To_Node_Id(S1, 2020-01-01 00:00:00, <=)");
    }

    @Test
    public void saveContractAreaSetupLinksCreatedContractsThatHaveAnArea() throws Exception {
        // K2's empty CONTRACT_AREA_CODE means no call for it. K1 is linked to AREA1 at its start
        // date.
        ok(run(SaveContractAreaSetup.class, o("create", "CODE=K1", "CONTRACT_AREA_CODE=AREA1", "OBJECT_START_DATE=" + DAY),
                o("create", "CODE=K2", "CONTRACT_AREA_CODE=", "OBJECT_START_DATE=" + DAY)),
                "EcDp_Contract_Setup.AddContractArea(K1, AREA1, 2020-01-01 00:00:00)");
    }

    @Test
    public void saveLITemplateGeneratesTheCreatedTemplateAndDetachesIt() throws Exception {
        // Two objects go in: a created template with its fields and an unchanged LI8.
        UserEvent event = event(o("create", "CONTRACT_ID=C1", "TRANSACTION_TEMPLATE_ID=TT1", "STIM_VALUE_CATEGORY_CODE=NET",
                "CODE=LIT1", "SORT_ORDER=10", "VAT_CODE=V25", "DAYTIME=" + DAY), o("unchanged", "OBJECT_ID=LI8"));
        // The arguments come from the created object's properties in a fixed order: contract,
        // code, sort order, template, value category, VAT code, date and user.
        ok(run(SaveLITemplateBusinessAction.class, event),
                "EcDp_Line_Item.GenLItemplateFromTransTempl(C1, LIT1, 10, TT1, NET, V25, 2020-01-01 00:00:00, tester)");
        // The document holds one object after the action, where it held two before.
        assertEquals(1, event.getDocument().selectNodes("/data/object").size());
    }

    @Test
    public void saveNewSplitKeyCreatesKeyItemShareAndAFillerForTheRest() throws Exception {
        // A NULL ARGS row serves any InsNewSplitKey call. The ITEM_A and ITEM_A_AUTO_FILL rows
        // give the two items different ids, SI1 and SI2.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Split_Key.InsNewSplitKey', NULL, 'SK1'), "
                + "('EcDp_Split_Key.InsNewSplitKeyItem', 'ITEM_A,%', 'SI1'), ('EcDp_Split_Key.InsNewSplitKeyItem', 'ITEM_A_AUTO_FILL,%', 'SI2')");
        // The filler item's code is the item code with _AUTO_FILL appended, and its name is fixed.
        // Both items share the key's dates.
        ok(run(SaveNewSplitKeyBusinessAction.class, o("create", "SPLIT_KEY_CODE=SK_A", "SPLIT_KEY_NAME=Key A",
                "START_DATE=" + DAY, "END_DATE=", "SPLIT_ITEM_CODE=ITEM_A", "SPLIT_ITEM_NAME=Item A", "SPLIT_ITEM_PERCENTAGE=60")),
                "EcDp_Split_Key.InsNewSplitKey(null, SK_A, 2020-01-01, null, tester, Key A, SPLIT_ITEM_OTHER)",
                "EcDp_Split_Key.InsNewSplitKeyItem(ITEM_A, Item A, 2020-01-01, null, tester)",
                "EcDp_Split_Key.InsNewSplitKeyItem(ITEM_A_AUTO_FILL, Auto-generated Split Key Item, 2020-01-01, null, tester)");
        // SPLIT_ITEM_PERCENTAGE 60 is stored as the share 0.6, and the filler takes the rest, 1 -
        // 0.6 = 0.4. Both rows belong to SK1.
        assertEquals(Arrays.asList("SK1, SI1, SPLIT_SPLIT_ITEM_OTHER, 0.6", "SK1, SI2, SPLIT_SPLIT_ITEM_OTHER, 0.4"),
                HostTestSupport.rows("SELECT OBJECT_ID, SPLIT_MEMBER_ID, CLASS_NAME, SPLIT_SHARE_MTH FROM SPLIT_KEY_SETUP"
                        + " ORDER BY SPLIT_MEMBER_ID"));
    }

    @Test
    public void saveOtherLITemplateCreatesUpdatesAndDeletesTemplates() throws Exception {
        // Fifteen property names. Each row below holds a status followed by one value per name, so
        // 16 entries.
        String[] names = ("TRANSACTION_TEMPLATE_ID OBJECT_ID SORT_ORDER LINE_ITEM_BASED_TYPE CODE LINE_ITEM_TYPE NAME "
                + "PERCENTAGE_VALUE LINE_ITEM_VALUE UNIT_PRICE UNIT_PRICE_UNIT CALCULATION_ID PRICE_OBJECT_ID VAT_CODE "
                + "IFAC_LI_CONN_CODE").split(" ");
        // The values line up with names through row[i + 1]. In the first row TT1 is
        // TRANSACTION_TEMPLATE_ID, FIXED_VALUE is LINE_ITEM_BASED_TYPE and 250 is LINE_ITEM_VALUE.
        String[][] rows = {{"create", "TT1", "", "", "FIXED_VALUE", "FEE", "FEE", "Fee", "", "250", "", "", "", "", "V25", ""},
            {"modify", "", "LI5", "20", "PERCENTAGE_ALL", "", "", "Pct", "0.5", "", "", "", "", "", "", ""},
            {"remove", "", "LI6", "", "", "", "", "", "", "", "", "", "", "", "", ""}};
        StringBuilder doc = new StringBuilder();
        for (String[] row : rows) {
            // One slot more than the names, for the DAYTIME property that every row gets.
            String[] props = new String[names.length + 1];
            for (int i = 0; i < names.length; i++) {
                props[i] = names[i] + "=" + row[i + 1];
            }
            props[names.length] = "DAYTIME=" + DAY;
            doc.append(o(row[0], props));
        }
        // The create row inserts a template with 250 rendered as 250.0, and the modify row updates
        // LI5. The remove row deletes LI6 by its OBJECT_ID alone.
        ok(run(SaveOtherLITemplateBusinessAction.class, doc.toString()),
                "EcDp_Line_Item.InsNewLITemplateFromApp(TT1, FEE, null, FIXED_VALUE, FEE, Fee, null, 250.0, null, null, V25, "
                        + "2020-01-01 00:00:00, tester, null, null, null)",
                "EcDp_Line_Item.UpdLineItemTemplateFromApp(LI5, 20, PERCENTAGE_ALL, null, Pct, 0.5, null, null, null, null, "
                        + "2020-01-01 00:00:00, tester, null, null, null, null)",
                "EcDp_Line_Item.DelLineItemTemplate(LI6)");
    }

    @Test
    public void saveQtyLITemplateDeletesTheRemovedTemplate() throws Exception {
        // A remove object with only OBJECT_ID is enough to delete that template.
        ok(run(SaveQtyLITemplateBusinessAction.class, o("remove", "OBJECT_ID=LI7")), "EcDp_Line_Item.DelLineItemTemplate(LI7)");
    }

    @Test
    public void sourceSplitStoresOnlyAModifiedStreamItemCode() throws Exception {
        // R2's TO_OBJECT_CODE has no status, so only R1's modified code is stored, under
        // ALLOC_STREAM_ITEM_CODE, with its start date cut to the day.
        ok(run(SourceSplitBusinessAction.class, o("modify", "REL_OBJECT_ID=R1", "START_DATE=" + DAY, "TO_OBJECT_CODE=SI_GAS/modify"),
                o("modify", "REL_OBJECT_ID=R2", "START_DATE=" + DAY, "TO_OBJECT_CODE=SI_OIL")),
                "EcDp_Objects.SetObjRelAttrText(R1, 2020-01-01, ALLOC_STREAM_ITEM_CODE, SI_GAS)");
    }

    @Test
    public void transactionTemplDeleteDeletesTemplatesEndingOnTheirStartDate() throws Exception {
        // The ids below are split into OBJECT_ID and DAYTIME by these key columns.
        keys("TRANSACTION_TEMPLATE", "OBJECT_ID", "DAYTIME");
        // TT1 ends on its start date and is deleted. TT2 ends later and produces no call.
        ok(run(TransactionTemplDeleteBusinessAction.class,
                o("modify", "#TT1$" + DAY, "OBJECT_START_DATE=" + DAY, "OBJECT_END_DATE=" + DAY),
                o("modify", "#TT2$" + DAY, "OBJECT_START_DATE=" + DAY, "OBJECT_END_DATE=2020-12-01T00:00:00")),
                "EcDp_Contract_Setup.DelTransactionTemplate(TT1)");
    }

    @Test
    public void updFactorAdjustedPriceTakesCreatedKeysFromPropertiesAndModifiedFromTheId() throws Exception {
        // Key order here is OBJECT_ID, PRICE_CONCEPT_CODE, PRICE_ELEMENT_CODE, DAYTIME, and that
        // is how the modify object's id is cut into its parts.
        keys("CONTRACT_PRICE_LIST", "OBJECT_ID", "PRICE_CONCEPT_CODE", "PRICE_ELEMENT_CODE", "DAYTIME");
        // The created object takes its keys from properties. The modified one takes them from
        // #PL2$OIL$FREIGHT$2020-02-01T00:00:00, which gives PL2, OIL, FREIGHT and 2020-02-01.
        ok(run(UpdFactorAdjustedPriceBusinessAction.class, o("create", "OBJECT_ID=PL1", "DAYTIME=" + DAY,
                "PRICE_ELEMENT_CODE=BASE", "PRICE_CONCEPT_CODE=GAS"), o("modify", "#PL2$OIL$FREIGHT$2020-02-01T00:00:00")),
                "EcDp_Contract_Setup.UpdateFactorAdjustedPrice(PL1, GAS, BASE, 2020-01-01 00:00:00, tester)",
                "EcDp_Contract_Setup.UpdateFactorAdjustedPrice(PL2, OIL, FREIGHT, 2020-02-01 00:00:00, tester)");
    }

    @Test
    public void updateObjRelStartDateWritesDatesWithinStreamItemAndContract() throws Exception {
        // The stream item starts 2019-01-01 and the contract runs 2019-06-01 to 2020-12-31, so the
        // new dates 2020-02-01 to 2020-12-01 lie inside both.
        HostTestSupport.sql("INSERT INTO OV_TRANSACTION_TEMPLATE (OBJECT_ID) VALUES ('TT1')",
                "INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('Ec_Transaction_Tmpl_Version.Stream_Item_Id', 'SI1'), "
                        + "('EcDp_Objects.GetObjStartDate', '2019-01-01'), ('Ec_Contract_Doc.Contract_Id', 'C1'), "
                        + "('Ec_Contract.Start_Date', '2019-06-01'), ('Ec_Contract.End_Date', '2020-12-31')");
        // Lookups run in a fixed order: stream item, its start and end, then the contract through
        // the document, once for its start and once for its end.
        ok(run(UpdateObjRelStartDateBusinessAction.class, o("modify", "OBJECT_ID=TT1", "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY,
                "OBJECT_START_DATE=2020-02-01T00:00:00/modify", "OBJECT_END_DATE=2020-12-01T00:00:00/modify")),
                "Ec_Transaction_Tmpl_Version.Stream_Item_Id(TT1, 2020-01-01 00:00:00, <=)",
                "EcDp_Objects.GetObjStartDate(SI1)", "EcDp_Objects.GetObjEndDate(SI1)",
                "Ec_Contract_Doc.Contract_Id(CD1)", "Ec_Contract.Start_Date(C1)",
                "Ec_Contract_Doc.Contract_Id(CD1)", "Ec_Contract.End_Date(C1)");
        // The modified dates are written to the template row together with the user.
        assertEquals(Arrays.asList("2020-02-01 00:00:00, 2020-12-01 00:00:00, tester"), HostTestSupport.rows(
                "SELECT OBJECT_START_DATE, OBJECT_END_DATE, LAST_UPDATED_BY FROM OV_TRANSACTION_TEMPLATE"));
    }

    /** TT1's stream item ends 2023-01-01; TT2 has none, so only the contract (to 2024-12-31) bounds its end. */
    @Test
    public void updateObjRelStartDateChecksEachTemplateAgainstItsOwnStreamItem() throws Exception {
        // Only TT1 is matched to a stream item through ARGS. The NULL ARGS rows serve any call to
        // the end date lookups.
        HostTestSupport.sql("INSERT INTO OV_TRANSACTION_TEMPLATE (OBJECT_ID) VALUES ('TT1'), ('TT2')",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('Ec_Transaction_Tmpl_Version.Stream_Item_Id', 'TT1,%', 'SI1'), "
                        + "('EcDp_Objects.GetObjEndDate', NULL, '2023-01-01'), ('Ec_Contract.End_Date', NULL, '2024-12-31')");
        UserEventResponse response = run(UpdateObjRelStartDateBusinessAction.class,
                o("modify", "OBJECT_ID=TT1", "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY, "OBJECT_END_DATE=2022-12-31T00:00:00/modify"),
                o("modify", "OBJECT_ID=TT2", "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY, "OBJECT_END_DATE=2023-06-30T00:00:00/modify"));
        // Status 0 shows that TT2's end of 2023-06-30, after the stream item's end, is still
        // accepted.
        assertEquals(response.getText(), 0, response.getStatusCode());
        assertEquals(Arrays.asList("TT1, 2022-12-31 00:00:00", "TT2, 2023-06-30 00:00:00"), HostTestSupport.rows(
                "SELECT OBJECT_ID, OBJECT_END_DATE FROM OV_TRANSACTION_TEMPLATE ORDER BY 1"));
    }

    @Test
    public void updateObjRelStartDateLeavesATemplateWithoutDatesAsItIs() throws Exception {
        // Neither template has a stream item or contract result seeded.
        HostTestSupport.sql("INSERT INTO OV_TRANSACTION_TEMPLATE (OBJECT_ID) VALUES ('TT1'), ('TT2')");
        // TT2 carries no date properties at all.
        UserEventResponse response = run(UpdateObjRelStartDateBusinessAction.class,
                o("modify", "OBJECT_ID=TT1", "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY, "OBJECT_END_DATE=2020-12-01T00:00:00/modify"),
                o("modify", "OBJECT_ID=TT2", "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY));
        assertEquals(response.getText(), 0, response.getStatusCode());
        // TT1 takes its new end date while TT2's row keeps a null end date.
        assertEquals(Arrays.asList("TT1, 2020-12-01 00:00:00", "TT2, null"), HostTestSupport.rows(
                "SELECT OBJECT_ID, OBJECT_END_DATE FROM OV_TRANSACTION_TEMPLATE ORDER BY 1"));
    }

    @Test
    public void updateObjectRelationRepointsSplitKeyAndPriceConceptAndDropsAClearedVat2() throws Exception {
        // Each relation kind is checked on its own. The split key is deleted and then inserted
        // again against SK2; the empty VAT2_CODE drops V2. The price concept insert carries
        // concept, the datarevtext from Gas//concept.
        ok(run(UpdateObjectRelationBusinessAction.class, o("modify", "OBJECT_ID=TT1", "START_DATE=" + DAY,
                "SPLIT_KEY_OBJECT_ID=SK1", "NEW_SPLIT_KEY_OBJECT_ID=SK2", "SPLIT_KEY_REL_OBJECT_ID=R1",
                "SPLIT_KEY_ROLE_NAME=SPLIT_KEY", "PRICE_CONCEPT_NAME=Gas//concept", "NEW_PRICE_CONCEPT_OBJECT_ID=PC2",
                "PRICE_CONCEPT_ROLE_NAME=PRICE_CONCEPT", "VAT2_OBJECT_ID=V2", "VAT2_CODE=", "VAT2_REL_OBJECT_ID=R9",
                "VAT2_ROLE_NAME=VAT2")),
                "EcDp_Objects.DelObjRel(SK1, TT1, SPLIT_KEY, null, tester)",
                "EcDp_Objects.InsNewObjRel(SK2, TT1, SPLIT_KEY, 2020-01-01 00:00:00, null, null, tester, null)",
                "EcDp_Objects.DelObjRel(V2, TT1, VAT2, null, tester)",
                "EcDp_Objects.InsNewObjRel(PC2, TT1, PRICE_CONCEPT, 2020-01-01 00:00:00, null, tester, tester, concept)");
    }

    @Test
    public void updateObjectRelationRepointsNothingForAnObjectWithoutNewIds() throws Exception {
        // TT2 has no new ids, so every expected call belongs to TT1.
        ok(run(UpdateObjectRelationBusinessAction.class, o("modify", "OBJECT_ID=TT1", "START_DATE=" + DAY,
                "SPLIT_KEY_OBJECT_ID=SK1", "NEW_SPLIT_KEY_OBJECT_ID=SK2", "SPLIT_KEY_REL_OBJECT_ID=R1",
                "SPLIT_KEY_ROLE_NAME=SPLIT_KEY"), o("modify", "OBJECT_ID=TT2", "START_DATE=" + DAY)),
                "EcDp_Objects.DelObjRel(SK1, TT1, SPLIT_KEY, null, tester)",
                "EcDp_Objects.InsNewObjRel(SK2, TT1, SPLIT_KEY, 2020-01-01 00:00:00, null, null, tester, null)");
    }

    @Test
    public void updateSplitKeyCtrTransGeneralSetsMethodAndTypeOfTheRelatedKey() throws Exception {
        // The start date comes back as to_char(.., 'dd.mm.yyyy') gives it.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('EcDp_Objects.GetObjStartDate', '01.01.2020'), "
                + "('EcDp_Objects.GetObjIdToRel', 'SK1')");
        // The start date seeded as 01.01.2020 becomes 2020-01-01 00:00:00. It is used to find the
        // related key and for both writes on SK1, which for SOURCE_SPLIT set SPLIT_TYPE to
        // STREAM_ITEM and pass the datarevtext to source.
        ok(run(UpdateSplitKeyCtrTransGeneralBusinessAction.class, o("modify", "OBJECT_ID=TT1",
                "DIST_SPLIT_TYPE=SOURCE_SPLIT/modify/to source")),
                "EcDp_Objects.GetObjStartDate(TT1)", "EcDp_Objects.GetObjIdToRel(TT1, SPLIT_KEY, 2020-01-01 00:00:00)",
                "EcDp_Objects.SetObjAttrText(SK1, 2020-01-01 00:00:00, SPLIT_KEY_METHOD, SOURCE_SPLIT, null, null, tester, "
                        + "to source)",
                "EcDp_Objects.SetObjAttrText(SK1, 2020-01-01 00:00:00, SPLIT_TYPE, STREAM_ITEM, null, null, tester, to source)");
    }

    /** The cursor gives the template's product PR0; the new one deletes its open QTY line item template and split keys. */
    @Test
    public void updateTransactionTemplateClearsWhatTheNewProductAndBookingCurrencyReplace() throws Exception {
        // LI1 is an open QTY template and LI2 a QTY template that ended on 2019-06-01, before DAY.
        // LI3 is a VALUE template. The Q_TransactionTemplate result holds the query text that
        // reads back the seeded template row.
        HostTestSupport.sql("INSERT INTO OV_TRANSACTION_TEMPLATE (OBJECT_ID, PRODUCT_ID, PRICE_CONCEPT_CODE, PRICE_OBJECT_ID,"
                + " DAYTIME) VALUES ('TT1', 'PR0', 'GAS', 'P1', DATE '2019-01-01')",
                "INSERT INTO OV_LINE_ITEM_TEMPLATE VALUES ('LI1', 'TT1', 'QTY', DATE '2019-01-01', NULL),"
                + " ('LI2', 'TT1', 'QTY', DATE '2019-01-01', DATE '2019-06-01'), ('LI3', 'TT1', 'VALUE', DATE '2019-01-01', NULL)",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Contract_Setup.Q_TransactionTemplate', NULL,"
                + " 'SELECT OBJECT_ID, PRODUCT_ID, PRICE_CONCEPT_CODE, PRICE_OBJECT_ID, DAYTIME FROM OV_TRANSACTION_TEMPLATE'),"
                + " ('Ec_Contract_Doc_Version.Booking_Currency_Id', NULL, 'EUR'), ('Ec_Contract_Doc_Version.Memo_Currency_Id', NULL, 'USD')");
        // PRODUCT_ID changes from PR0 to PR1 while the price object, price concept and currency
        // match the stored row.
        UserEvent event = event(o("modify", "OBJECT_ID=TT1", "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY, "PRICE_OBJECT_ID=P1",
                "PRODUCT_ID=PR1", "PRICE_CONCEPT_CODE=GAS", "PRICING_CURRENCY_ID=EUR", "STREAM_ITEM_ID=SI1", "STREAM_ITEM_CODE=SI",
                "PRODUCT_NODE_ITEM_ID=PN1", "PRODUCT_NODE_ITEM_CODE=PN", "EX_PRICE_BOOK_ID=B1", "EX_PRICE_BOOK_CODE=B",
                "EX_PRICE_BOOK_TS=T", "EX_PRICE_BOOK_DBC=C", "EX_PRICE_MEMO_ID=M1"));
        // Only LI1 is deleted. LI2 ended before DAY and LI3 is not QTY, and the split key setups
        // go as well.
        ok(run(UpdateTransactionTemplateBusinessAction.class, event),
                "EcDp_Contract_Setup.Q_TransactionTemplate(null, TT1, 2020-01-01)", "EcDp_Line_Item.DelLineItemTemplate(LI1)",
                "EcDp_Transaction.DelTranTmplVerSplitKeySetups(TT1, 2020-01-01 00:00:00)",
                "Ec_Contract_Doc_Version.Booking_Currency_Id(CD1, 2020-01-01 00:00:00, <=)",
                "Ec_Contract_Doc_Version.Memo_Currency_Id(CD1, 2020-01-01 00:00:00, <=)");
        // Gathers each property the action marked modify, as name=value, to see what it cleared.
        StringBuilder changed = new StringBuilder();
        for (Object property : event.getDocument().selectNodes("//property[@status='modify']")) {
            Element e = (Element) property;
            changed.append(e.attributeValue("name")).append('=').append(e.attributeValue("datavalue")).append(' ');
        }
        // The stream item keeps its values while the node item and external price book fields are
        // emptied. EX_PRICE_MEMO_ID is not among the modified properties.
        assertEquals("STREAM_ITEM_ID=SI1 STREAM_ITEM_CODE=SI PRODUCT_NODE_ITEM_ID= PRODUCT_NODE_ITEM_CODE= EX_PRICE_BOOK_ID="
                + " EX_PRICE_BOOK_CODE= EX_PRICE_BOOK_TS= EX_PRICE_BOOK_DBC= ", changed.toString());
    }

    /** A new price object deletes the QTY line item template that is still valid at DAYTIME, end-dated or not. */
    @Test
    public void updateTransactionTemplateDeletesAnEndDatedQtyTemplateStillValid() throws Exception {
        // LI4 ends 2020-06-01, after DAY, so it is still valid at DAYTIME.
        HostTestSupport.sql("INSERT INTO OV_TRANSACTION_TEMPLATE (OBJECT_ID, PRODUCT_ID, PRICE_CONCEPT_CODE, PRICE_OBJECT_ID,"
                + " DAYTIME) VALUES ('TT1', 'PR0', 'GAS', 'P1', DATE '2019-01-01')",
                "INSERT INTO OV_LINE_ITEM_TEMPLATE VALUES ('LI4', 'TT1', 'QTY', DATE '2019-01-01', DATE '2020-06-01')",
                "INSERT INTO EC_CALL_RESULT (NAME, ARGS, VALUE) VALUES ('EcDp_Contract_Setup.Q_TransactionTemplate', NULL,"
                + " 'SELECT OBJECT_ID, PRODUCT_ID, PRICE_CONCEPT_CODE, PRICE_OBJECT_ID, DAYTIME FROM OV_TRANSACTION_TEMPLATE')");
        // Only the price object changes, P1 to P2, with PR0 kept. LI4 is deleted, and unlike the
        // product change above no split key setups are deleted.
        ok(run(UpdateTransactionTemplateBusinessAction.class, o("modify", "OBJECT_ID=TT1", "CONTRACT_DOC_ID=CD1", "DAYTIME=" + DAY,
                "PRICE_OBJECT_ID=P2", "PRODUCT_ID=PR0", "PRICE_CONCEPT_CODE=GAS", "PRICING_CURRENCY_ID=EUR")),
                "EcDp_Contract_Setup.Q_TransactionTemplate(null, TT1, 2020-01-01)", "EcDp_Line_Item.DelLineItemTemplate(LI4)",
                "Ec_Contract_Doc_Version.Booking_Currency_Id(CD1, 2020-01-01 00:00:00, <=)",
                "Ec_Contract_Doc_Version.Memo_Currency_Id(CD1, 2020-01-01 00:00:00, <=)");
    }

    @Test
    public void validatePointOfSaleDateChecksRowsWithAModifiedDate() throws Exception {
        // T2's date has status unchanged and is not checked. T1's modified date is checked with
        // the time dropped.
        ok(run(ValidatePointOfSaleDate.class, o("modify", "OBJECT_ID=C1", "TRANSACTION_ID=T1",
                "TRANSACTION_DATE=2020-05-01T00:00:00/modify"), o("modify", "OBJECT_ID=C1", "TRANSACTION_ID=T2",
                "TRANSACTION_DATE=2020-05-02T00:00:00/unchanged")),
                "EcDp_Contract.CheckLineItemUnitPrice(C1, T1, 2020-05-01)");
    }

    @Test
    public void validateSetupSplitKeyValidatesTheFirstObject() throws Exception {
        // The single object's id and DAYTIME, cut to the date, go to the split key validation.
        ok(run(ValidateSetupSplitKeyBusinessAction.class, o("modify", "OBJECT_ID=SK1", "DAYTIME=" + DAY)),
                "EcDp_Split_Key.ValidateSpSetupSplitKey(SK1, 2020-01-01)");
    }

    @Test
    public void validateSharesChecksShareAndVendorCompany() throws Exception {
        // The modify object checks its share for the party role and, since it has a VENDOR_ID, the
        // vendor company. The remove object produces no call.
        ok(run(ValidateSharesBusinessAction.class, o("modify", "OBJECT_ID=C1", "PARTY_ROLE=VENDOR", "VENDOR_ID=VE1",
                "DAYTIME=" + DAY), o("remove", "OBJECT_ID=C1")),
                "EcBp_Contract_Parties.ValidateShare(C1, 2020-01-01 00:00:00, VENDOR)",
                "EcDp_Contract_Setup.ValidateContractCompany(C1, 2020-01-01 00:00:00, VE1, VENDOR)");
    }

    @Test
    public void validateSharesAnswersTheErrorThatTheShareCheckRaises() throws Exception {
        // The seeded result is an ORA-20001 message for the share check.
        HostTestSupport.sql("INSERT INTO EC_CALL_RESULT (NAME, VALUE) VALUES ('EcBp_Contract_Parties.ValidateShare',"
                + " 'ORA-20001: Shares must add up to 100')");
        UserEventResponse response = run(ValidateSharesBusinessAction.class,
                o("modify", "OBJECT_ID=C1", "PARTY_ROLE=VENDOR", "DAYTIME=" + DAY));
        // The action answers with status 2 and passes the database message on as the response
        // text.
        assertEquals(2, response.getStatusCode());
        assertEquals("ORA-20001: Shares must add up to 100", response.getText());
        // The share check is the only call made.
        assertEquals(Arrays.asList("EcBp_Contract_Parties.ValidateShare(C1, 2020-01-01 00:00:00, VENDOR)"),
                HostTestSupport.calls());
    }
}
