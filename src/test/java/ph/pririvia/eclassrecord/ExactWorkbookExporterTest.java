/*
 * Tests that export a JSON class record through ExactWorkbookExporter.export into memory, unpack
 * every zip part as UTF-8 text and check single worksheet cells with regular expressions. Data
 * goes from sample, which loads the bundled record, through export, which maps each part name to
 * its XML, to cell, which finds a cell element by reference, and value, which reads what that cell
 * holds. Each test loads its own record, so edits made in one test never reach another.
 */
package ph.pririvia.eclassrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExactWorkbookExporterTest {
    private static final String ROSTER = "xl/worksheets/sheet2.xml";
    private static final String T1_MATH = "xl/worksheets/sheet5.xml";
    private static final String T1_GMRC = "xl/worksheets/sheet8.xml";
    private static final String T2_GMRC = "xl/worksheets/sheet18.xml";
    private static final String ATTENDANCE = "xl/worksheets/sheet39.xml";

    /**
     * A new JSONObject is parsed on every call, so callers may change it without affecting other
     * tests.
     */
    private static JSONObject sample() throws Exception {
        try (InputStream in = ExactWorkbookExporterTest.class.getResourceAsStream("sample-record.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The exporter takes JSON text, so the record is serialized first; every zip entry is then
     * read in full, with a later entry of the same name replacing an earlier one in the map.
     * Binary parts such as xl/vbaProject.bin are also decoded as UTF-8, so only their presence can
     * be checked.
     */
    private static Map<String, String> export(JSONObject record) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExactWorkbookExporter.export(RuntimeEnvironment.getApplication(), record.toString(), out);
        Map<String, String> parts = new HashMap<>();
        try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                parts.put(e.getName(), new String(zin.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    /** The whole cell element of ref in a part. */
    private static String cell(Map<String, String> parts, String part, String ref) {
        // The closing quote after ref keeps "D1" from matching "D13"; the lazy match stops at a
        // self-closing tag or at the first closing c tag, and a missing cell fails the test
        // instead of returning null.
        Matcher m = Pattern.compile("<c r=\"" + ref + "\"[^>]*?(?:/>|>.*?</c>)").matcher(parts.get(part));
        assertTrue(part + " has no cell " + ref, m.find());
        return m.group();
    }

    /** The text or number that the cell holds, or its cached formula result; "" when empty. */
    private static String value(Map<String, String> parts, String part, String ref) {
        // Only the first t or v element counts: for a formula cell such as the B20 cell asserted
        // below, the v element yields "0", and an inline string yields the text inside its t
        // element.
        Matcher m = Pattern.compile("<(?:t|v)(?: [^>]*)?>(.*?)</(?:t|v)>").matcher(cell(parts, part, ref));
        return m.find() ? m.group(1) : "";
    }

    private static JSONObject learner(String id, String name, String sex) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("sex", sex);
    }

    @Test
    public void schoolHeaderGoesToSchoolInfoCells() throws Exception {
        Map<String, String> parts = export(sample());
        String sheet = "xl/worksheets/sheet1.xml";
        String[][] expected = {{"D13", "Region IV-A"}, {"D14", "Laguna"}, {"D15", "Calamba East"},
                {"D16", "Sample Elementary School"}, {"D17", "108123"}, {"D18", "5 Sampaguita"},
                {"D19", "Maria Santos"}, {"J13", "2026-2027"}, {"J15", "Jose Reyes"}};
        for (String[] e : expected) {
            // Each header field must be an inline string, not a shared string.
            assertTrue(cell(parts, sheet, e[0]).contains("t=\"inlineStr\""));
            assertEquals(e[1], value(parts, sheet, e[0]));
        }
    }

    @Test
    public void rosterIsSplitBySexAndSortedByName() throws Exception {
        JSONObject record = sample();
        JSONArray students = record.getJSONArray("students");
        // A whitespace-only name and the short sex code "m" with an unparseable birthdate test how
        // odd input is handled.
        students.put(learner("s5", "  ", "male"));
        students.put(learner("s6", "Abad, Leo", "m").put("birthdate", "not a date"));
        Map<String, String> parts = export(record);
        // Males fill columns C to G from row 4 in name order, so "Abad, Leo" comes first; its bad
        // birthdate leaves G4 empty.
        assertEquals("Abad, Leo", value(parts, ROSTER, "C4"));
        assertEquals("", value(parts, ROSTER, "G4"));
        assertEquals("Bautista, Angelo", value(parts, ROSTER, "C5"));
        assertEquals("108123150002", value(parts, ROSTER, "D5"));
        // Numbers come back in Java double form, so age 11 reads "11.0".
        assertEquals("11.0", value(parts, ROSTER, "E5"));
        assertEquals("42310.0", value(parts, ROSTER, "G5"));
        // The birthdate is stored as a serial number with style 1 rather than as text.
        assertTrue(cell(parts, ROSTER, "G5").contains("s=\"1\""));
        assertEquals("Ramos, Carlo", value(parts, ROSTER, "C6"));
        // The learner with a blank name leaves C7 empty.
        assertEquals("", value(parts, ROSTER, "C7"));
        // Females fill columns J to N from row 4 in the same way.
        assertEquals("Cruz, Bea", value(parts, ROSTER, "J4"));
        assertEquals("108123150004", value(parts, ROSTER, "K4"));
        assertEquals("10.0", value(parts, ROSTER, "L4"));
        assertEquals("42526.0", value(parts, ROSTER, "N4"));
        assertEquals("Villanueva, Ana", value(parts, ROSTER, "J5"));
    }

    @Test
    public void rosterLinkedFormulasCacheFreshResults() throws Exception {
        Map<String, String> parts = export(sample());
        // Formula cells must carry a cached result, so a viewer that does not recalculate still
        // shows values.
        assertEquals("MALE", value(parts, ROSTER, "F4"));
        assertEquals("FEMALE", value(parts, ROSTER, "M5"));
        assertEquals("", value(parts, ROSTER, "F6"));
        // A formula whose result is empty is still typed as a string, so its cached value is an
        // empty text.
        assertTrue(cell(parts, ROSTER, "F6").contains("t=\"str\""));

        String name = cell(parts, T1_MATH, "B18");
        assertTrue(name.contains("t=\"str\"") && name.contains("<v>Bautista, Angelo</v>"));
        // The whole cell text is asserted: the formula stays, the cached value is 0 and no type
        // attribute is written.
        assertEquals("<c r=\"B20\"><f>'STUDENT NAMES'!C6</f><v>0</v></c>", cell(parts, T1_MATH, "B20"));
        assertEquals("Villanueva, Ana", value(parts, "xl/worksheets/sheet32.xml", "B70"));

        // The attendance sheet repeats the roster name and writes sex as the single letters M and
        // F.
        assertEquals("Ramos, Carlo", value(parts, ATTENDANCE, "B8"));
        assertEquals("M", value(parts, ATTENDANCE, "C8"));
        assertEquals("F", value(parts, ATTENDANCE, "C58"));
        assertEquals("", value(parts, ATTENDANCE, "B9"));
        assertEquals("", value(parts, ATTENDANCE, "C60"));
    }

    @Test
    public void scoresGoToSubjectSheetsInRosterOrder() throws Exception {
        JSONObject record = sample();
        // A non-number "x" at the first position checks that bad entries leave a blank cell
        // without shifting later scores.
        record.getJSONObject("scores").getJSONObject("T1").getJSONObject("MATH").getJSONObject("s2")
                .put("pt", new JSONArray().put("x").put(44).put(1).put(2));
        Map<String, String> parts = export(record);
        assertEquals("10.0", value(parts, T1_MATH, "F15"));
        assertEquals("50.0", value(parts, T1_MATH, "O15"));
        assertEquals("40.0", value(parts, T1_MATH, "T15"));
        assertEquals("7.0", value(parts, T1_MATH, "F18"));
        // In the edited learner's row 18, "x" leaves N18 empty while 44 and 1 fill O18 and P18,
        // keeping their positions.
        assertEquals("", value(parts, T1_MATH, "N18"));
        assertEquals("44.0", value(parts, T1_MATH, "O18"));
        assertEquals("1.0", value(parts, T1_MATH, "P18"));
        assertEquals("8.0", value(parts, T1_MATH, "F19"));
        assertEquals("16.0", value(parts, T1_MATH, "H69"));
        assertEquals("38.0", value(parts, T1_MATH, "T70"));

        // The GMRC sheets start learner rows one row lower than the math sheet does, and the
        // second term uses its own sheet.
        assertEquals("10.0", value(parts, T1_GMRC, "F16"));
        assertEquals("20.0", value(parts, T1_GMRC, "AH16"));
        assertEquals("", value(parts, T1_GMRC, "F19"));
        assertEquals("27.0", value(parts, T1_GMRC, "AN20"));
        assertEquals("18.0", value(parts, T1_GMRC, "AB71"));
        assertEquals("9.0", value(parts, T2_GMRC, "G19"));
        assertEquals("24.0", value(parts, T2_GMRC, "V70"));
        assertEquals("44.0", value(parts, "xl/worksheets/sheet16.xml", "T19"));
    }

    @Test
    public void attendanceGoesToAttendanceSheet() throws Exception {
        Map<String, String> parts = export(sample());
        assertEquals("18.0", value(parts, ATTENDANCE, "AE7"));
        assertEquals("21.0", value(parts, ATTENDANCE, "AG7"));
        // An absent attendance value leaves its cell empty rather than writing 0.
        assertEquals("", value(parts, ATTENDANCE, "AH7"));
        assertEquals("1.0", value(parts, ATTENDANCE, "G8"));
        assertEquals("2.0", value(parts, ATTENDANCE, "I8"));
        assertEquals("", value(parts, ATTENDANCE, "G7"));
        assertEquals("3.0", value(parts, ATTENDANCE, "H58"));
    }

    @Test
    public void templateInputsAreClearedAndRecalcIsRequested() throws Exception {
        // A record with nothing but a grade level shows which template cells the exporter clears.
        Map<String, String> parts = export(new JSONObject().put("school", new JSONObject().put("gradeLevel", "6")));
        assertEquals("<c r=\"D13\"></c>", cell(parts, "xl/worksheets/sheet1.xml", "D13"));
        // A cleared cell keeps its style attribute and loses only its content.
        assertEquals("<c r=\"N53\" s=\"1\"></c>", cell(parts, ROSTER, "N53"));
        assertEquals("<c r=\"V118\"></c>", cell(parts, "xl/worksheets/sheet32.xml", "V118"));
        assertEquals("<c r=\"AP119\"></c>", cell(parts, T2_GMRC, "AP119"));
        assertEquals("<c r=\"AO7\"></c>", cell(parts, ATTENDANCE, "AO7"));
        assertEquals("<c r=\"Q107\"></c>", cell(parts, ATTENDANCE, "Q107"));
        // calcPr asks the spreadsheet to recalculate everything on load, so formulas do not keep
        // stale cached results.
        assertTrue(parts.get("xl/workbook.xml").contains(
                "<calcPr calcId=\"191029\" fullCalcOnLoad=\"1\" forceFullCalc=\"1\" calcMode=\"auto\"/>"));
        // The macro part is kept, so the output stays a macro-enabled workbook.
        assertTrue(parts.containsKey("xl/vbaProject.bin"));
    }

    @Test
    public void inputErrorsAreThrownBeforeAnyByteIsWritten() throws Exception {
        JSONObject grade7 = sample();
        grade7.getJSONObject("school").put("gradeLevel", "7");
        JSONObject noSex = sample();
        noSex.getJSONArray("students").put(learner("s9", "Dela Cruz, Juan", ""));
        JSONObject tooMany = sample();
        // The 49 extra males on top of the sample's males push the male count past 50.
        for (int i = 0; i < 49; i++) tooMany.getJSONArray("students").put(learner("m" + i, "Learner " + i, "male"));
        // Each pair holds the input text and a fragment its IOException message must contain; the
        // empty string tests input that is not a JSON object at all.
        String[][] cases = {{"", "Missing class data."}, {grade7.toString(), "Choose Grade 4"},
                {noSex.toString(), "Set Sex to Male or Female before exporting: Dela Cruz, Juan"},
                {tooMany.toString(), "up to 50 male and 50 female"}};
        for (String[] c : cases) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ExactWorkbookExporter.export(RuntimeEnvironment.getApplication(), c[0], out);
                fail("no error for " + c[1]);
            } catch (java.io.IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
            }
            // The stream must stay empty, showing that validation ends before any output is
            // written.
            assertEquals(0, out.size());
        }
    }
}
