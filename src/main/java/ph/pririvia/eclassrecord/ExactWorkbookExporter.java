/*
 * Exports class-record JSON into a copy of the bundled macro-enabled workbook. The JSON is first
 * turned into a Plan: blanks for every input cell the template has, then the school details,
 * roster, scores and attendance written over them. Next the template zip is streamed from the app
 * assets, one entry at a time. Worksheet XML is rewritten cell by cell with regexes, and formula
 * cells that read the roster get cached results. The workbook part is flagged so the spreadsheet
 * recalculates when opened. The whole Plan is built and checked before any output is written.
 */
package ph.pririvia.eclassrecord;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Template-preserving exporter for the bundled eclass template v3.7 XLSM workbook.
 *
 * <p>Input cells are patched into the bundled workbook; other parts are copied
 * as they are. Cached results of formulas that read the roster sheet are filled
 * in from the exported learners, and the workbook requests a full recalc on load.</p>
 */
public final class ExactWorkbookExporter {
    private static final String TEMPLATE = "eclass_template_v3_7.xlsm";
    /**
     * Captures the column and row of a reference to the roster sheet, ignoring case and optional $
     * markers; for example 'Student Names'!$C$4 gives C and 4.
     */
    private static final Pattern STUDENT_REF = Pattern.compile(
            "(?i)'STUDENT NAMES'!\\$?([A-Z]+)\\$?([0-9]+)");
    /**
     * Group 1 is the formula text inside the first f element of a cell body.
     */
    private static final Pattern FORMULA_ELEMENT =
            Pattern.compile("(?s)<f(?:\\s+[^>]*)?>(.*?)</f>");
    /**
     * Matches either a full v element or a self-closing one, so an existing cached value can be
     * replaced in place.
     */
    private static final Pattern VALUE_ELEMENT =
            Pattern.compile("(?s)<v(?:\\s+[^>]*)?>.*?</v>|<v\\s*/>");

    /**
     * The index of each subject here selects the column of SHEET_IDS and decides whether the GMRC
     * layout is used.
     */
    private static final String[] SUBJECTS = {"FILIPINO", "ENGLISH", "MATH",
            "SCIENCE", "GMRC", "AP", "EPP", "MUSIC_ARTS", "PE_HEALTH"};
    /**
     * Rows are terms T1 to T3 and columns follow SUBJECTS; each number N becomes the part path
     * xl/worksheets/sheetN.xml.
     */
    private static final int[][] SHEET_IDS = {
            {3,4,5,7,8,9,10,11,12},
            {14,15,16,17,18,19,20,21,22},
            {24,25,26,27,28,29,30,31,32}
    };
    // group 1: attributes, group 2: cell reference, group 3: cell body (null for self-closing cells)
    private static final Pattern CELL = Pattern.compile(
            "<c\\b([^>]*\\br=\"([A-Z]{1,3}[1-9][0-9]*)\"[^>]*?)(?:/>|>(.*?)</c>)", Pattern.DOTALL);

    /**
     * An empty value means the cell is written out blank; numeric decides between a plain v
     * element and an inline string.
     */
    private static final class Cell {
        final String value; final boolean numeric;
        Cell(String v, boolean n){ value=v; numeric=n; }
    }
    /**
     * Edits are keyed by part path, then by cell reference. A later put for the same reference
     * replaces the earlier Cell, which is how data overrides the blanks written first. rosterCache
     * is keyed by roster-sheet reference and only feeds the cached formula results.
     */
    private static final class Plan {
        final Map<String, LinkedHashMap<String, Cell>> edits = new LinkedHashMap<>();
        final Map<String, Cell> rosterCache = new HashMap<>();
        void clear(int s,String r){ edits.computeIfAbsent("xl/worksheets/sheet"+s+".xml", k->new LinkedHashMap<String,Cell>()).put(r,new Cell("",false)); }
        /**
         * Null or empty text is skipped, so a cell blanked earlier stays blank.
         */
        void put(int s,String r,String v){ if(v!=null&&!v.isEmpty()){ edits.computeIfAbsent("xl/worksheets/sheet"+s+".xml", k->new LinkedHashMap<String,Cell>()).put(r,new Cell(v,false)); } }
        /**
         * NaN and infinite values are dropped. Double.toString gives text such as 95.0 for 95.
         */
        void putNum(int s,String r,double v){ if(!Double.isNaN(v)&&!Double.isInfinite(v)){ edits.computeIfAbsent("xl/worksheets/sheet"+s+".xml", k->new LinkedHashMap<String,Cell>()).put(r,new Cell(Double.toString(v),true)); } }
    }
    /**
     * Missing JSON fields become empty strings, or 0 for age.
     */
    private static final class Learner {
        final String id,name,lrn,birthdate;
        final int age;
        Learner(JSONObject j){ id=j.optString("id",""); name=j.optString("name","").trim(); lrn=j.optString("lrn","").trim(); birthdate=j.optString("birthdate","").trim(); age=j.optInt("age",0); }
    }

    /**
     * Entries that are not objects and learners with blank names are skipped. Sex must be male, m,
     * female or f in any case, otherwise the export fails and names the learner. Each group is
     * capped at 50, the number of rows the template blanks.
     */
    private static SexGroups learners(JSONObject j) throws Exception {
        SexGroups g = new SexGroups();
        JSONArray a = j.optJSONArray("students"); if(a==null)return g;
        for(int i=0;i<a.length();i++){
            JSONObject o=a.optJSONObject(i); if(o==null) continue;
            Learner l=new Learner(o); if(l.name.isEmpty()) continue;
            String s=o.optString("sex","").trim().toLowerCase(Locale.ROOT);
            if(s.equals("male")||s.equals("m")) g.male.add(l);
            else if(s.equals("female")||s.equals("f")) g.female.add(l);
            else throw new IOException("Set Sex to Male or Female before exporting: "+l.name);
        }
        if(g.male.size()>50||g.female.size()>50) throw new IOException("The v3.7 template supports up to 50 male and 50 female learners.");
        // Names are ordered with a root-locale Collator, and that order fixes each learner's row
        // on every sheet.
        Comparator<Learner> c=(a1,b)->Collator.getInstance(Locale.ROOT).compare(a1.name,b.name);
        g.male.sort(c); g.female.sort(c); return g;
    }


    private static final class SexGroups {
        final List<Learner> male=new ArrayList<>();
        final List<Learner> female=new ArrayList<>();
    }


    /**
     * Converts an ISO date to a spreadsheet day serial counted from 1899-12-30; for example
     * 2015-01-01 gives 42005. Unparseable dates and serials outside 1 to 99999 give NaN, which
     * putNum then drops.
     */
    private static double excelDate(String iso) {
        try { long d=java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.of(1899,12,30), java.time.LocalDate.parse(iso)); return d>0 && d<100000 ? d : Double.NaN; }
        catch(Exception e){ return Double.NaN; }
    }

    private static void school(Plan p, JSONObject s) {
        p.put(1,"D13",s.optString("region")); p.put(1,"D14",s.optString("division")); p.put(1,"D15",s.optString("district"));
        p.put(1,"D16",s.optString("schoolName")); p.put(1,"D17",s.optString("schoolId"));
        // Grade and section share one cell; grade 5 with an empty section gives just 5.
        p.put(1,"D18",(s.optString("gradeLevel","")+" "+s.optString("section","")).trim());
        p.put(1,"D19",s.optString("teacher")); p.put(1,"J13",s.optString("schoolYear")); p.put(1,"J15",s.optString("principal"));
    }

    private static void roster(Plan p, SexGroups g) {
        writeRoster(p,g.male,"C","D","E","G","F","MALE"); writeRoster(p,g.female,"J","K","L","N","M","FEMALE");
    }

    /**
     * Learner i goes to row 4+i, so 50 learners fill rows 4 to 53. The sex column is never written
     * to the sheet, only cached for formulas. The name is always cached; LRN, age and birthdate
     * are cached only when present and valid.
     */
    private static void writeRoster(Plan p, List<Learner> l, String name, String lrn, String age, String bd, String sex, String sexValue){
        for(int i=0;i<l.size();i++){ Learner x=l.get(i); int r=4+i; p.put(2,name+r,x.name); p.rosterCache.put(name+r,new Cell(x.name,false)); p.rosterCache.put(sex+r,new Cell(sexValue,false)); p.put(2,lrn+r,x.lrn); if(!x.lrn.isEmpty()) p.rosterCache.put(lrn+r,new Cell(x.lrn,false)); if(x.age>0){ p.putNum(2,age+r,x.age); p.rosterCache.put(age+r,new Cell(Integer.toString(x.age),true)); } double d=excelDate(x.birthdate); if(!Double.isNaN(d)){ p.putNum(2,bd+r,d); p.rosterCache.put(bd+r,new Cell(Double.toString(d),true)); } }
    }

    /**
     * MONTHS, ABSENT_COLS and DAYS_COLS line up by index, so June uses column G for absences and
     * AE for school days.
     */
    private static final String[] MONTHS={"JUNE","JULY","AUGUST","SEPTEMBER","OCTOBER","NOVEMBER","DECEMBER","JANUARY","FEBRUARY","MARCH","APRIL"};
    private static final String[] ABSENT_COLS={"G","H","I","J","K","L","M","N","O","P","Q"};
    private static final String[] DAYS_COLS={"AE","AF","AG","AH","AI","AJ","AK","AL","AM","AN","AO"};
    private static final String[] STD_WW={"F","G","H","I","J"}, STD_PT={"N","O","P"}, STD_EX={"T","U","V"};
    private static final String[] GMRC_WW_C={"F","G","H","I","J"}, GMRC_WW_A={"N","O","P","Q","R"}, GMRC_PT_C={"V","W","X"}, GMRC_PT_A={"AB","AC","AD"}, GMRC_PT_B={"AH","AI","AJ"}, GMRC_EX={"AN","AO","AP"};
    /**
     * Writes at most as many values as there are both columns and array items. Null, blank and
     * non-numeric items are skipped, so ["10","","x"] fills only the first column.
     */
    private static void array(Plan p,int s,int r,String[] cols,JSONArray a){ if(a==null) return; for(int i=0;i<cols.length&&i<a.length();i++){ Object o=a.opt(i); if(o!=null&&o!=JSONObject.NULL&&!o.toString().trim().isEmpty()) try{ p.putNum(s,cols[i]+r,Double.parseDouble(o.toString())); }catch(NumberFormatException ignored){} } }

    private static void scores(Plan p,int s,int r,JSONObject o,boolean gmrc){ if(o==null)return; if(gmrc){array(p,s,r,GMRC_WW_C,o.optJSONArray("wwC"));array(p,s,r,GMRC_WW_A,o.optJSONArray("wwA"));array(p,s,r,GMRC_PT_C,o.optJSONArray("ptC"));array(p,s,r,GMRC_PT_A,o.optJSONArray("ptA"));array(p,s,r,GMRC_PT_B,o.optJSONArray("ptB"));array(p,s,r,GMRC_EX,o.optJSONArray("ex"));}else{array(p,s,r,STD_WW,o.optJSONArray("ww"));array(p,s,r,STD_PT,o.optJSONArray("pt"));array(p,s,r,STD_EX,o.optJSONArray("ex"));} }

    /**
     * Blanks go in first so that any value the JSON supplies replaces them. Highest possible
     * scores use row 15, learners start at row 18 for males and row 69 for females, and each GMRC
     * row is one lower.
     */
    private static Plan plan(JSONObject j) throws Exception {
        Plan p=new Plan(); clearTemplateInputs(p);
        // Only the exact strings 4, 5 and 6 pass this check; a missing school object counts as an
        // empty grade.
        String g=j.optJSONObject("school")==null?"":j.optJSONObject("school").optString("gradeLevel",""); if(!g.equals("4")&&!g.equals("5")&&!g.equals("6")) throw new IOException("Choose Grade 4, Grade 5, or Grade 6 before exporting the XLSM template.");
        school(p,j.optJSONObject("school")==null?new JSONObject():j.optJSONObject("school")); SexGroups groups=learners(j); roster(p,groups);
        JSONObject hps=j.optJSONObject("hps"), scores=j.optJSONObject("scores");
        // Scores are looked up by term key, then subject, then learner id. For example, the third
        // male learner's MATH scores in T2 go to sheet 16, row 20.
        for(int t=0;t<3;t++){ String tk="T"+(t+1); JSONObject th=hps==null?null:hps.optJSONObject(tk), ts=scores==null?null:scores.optJSONObject(tk); for(int si=0;si<SUBJECTS.length;si++){ String sub=SUBJECTS[si]; int sh=SHEET_IDS[t][si]; boolean gmrc=sub.equals("GMRC"); int hr=gmrc?16:15; JSONObject hs=th==null?null:th.optJSONObject(sub); scores(p,sh,hr,hs,gmrc); JSONObject subScore=ts==null?null:ts.optJSONObject(sub); int ms=gmrc?19:18, fs=gmrc?70:69; for(int i=0;i<groups.male.size();i++){Learner x=groups.male.get(i); scores(p,sh,ms+i,subScore==null?null:subScore.optJSONObject(x.id),gmrc);} for(int i=0;i<groups.female.size();i++){Learner x=groups.female.get(i); scores(p,sh,fs+i,subScore==null?null:subScore.optJSONObject(x.id),gmrc);} } }
        JSONObject a=j.optJSONObject("attendance"), school=a==null?null:a.optJSONObject("schoolDays"), abs=a==null?null:a.optJSONObject("absences");
        // Monthly school days go to row 7 of sheet 39, one column per month.
        if(school!=null) for(int i=0;i<MONTHS.length;i++){ double v=school.optDouble(MONTHS[i],Double.NaN); if(!Double.isNaN(v)&&!Double.isInfinite(v)) p.putNum(39,DAYS_COLS[i]+"7",v); }
        // Absences go to rows 7 onward for males and rows 58 onward for females; learners with no
        // absence object are skipped.
        for(int s=0;s<2;s++){ List<Learner> list=s==0?groups.male:groups.female; int sr=s==0?7:58; for(int i=0;i<list.size();i++){ JSONObject row=abs==null?null:abs.optJSONObject(list.get(i).id); if(row==null)continue; for(int m=0;m<MONTHS.length;m++){ double v=row.optDouble(MONTHS[m],Double.NaN); if(!Double.isNaN(v)&&!Double.isInfinite(v)) p.putNum(39,ABSENT_COLS[m]+(sr+i),v); } } }
        return p;
    }

    private static void clearCols(Plan p,int s,int r,String[] cols){ for(String c:cols) p.clear(s,c+r); }
    private static String[] concat(String[]...groups){ List<String> out=new ArrayList<>(); for(String[] g:groups) java.util.Collections.addAll(out,g); return out.toArray(new String[0]); }
    /**
     * Blanks every cell the export could write, so sample data in the template cannot survive. It
     * also makes patch require each of these cells to exist in the template.
     */
    private static void clearTemplateInputs(Plan p){
        for(String ref:new String[]{"D13","D14","D15","D16","D17","D18","D19","J13","J15"}) p.clear(1,ref);
        for(int r=4;r<=53;r++) clearCols(p,2,r,new String[]{"C","D","E","G","J","K","L","N"});
        for(int t=0;t<3;t++) for(int s=0;s<SUBJECTS.length;s++){
            int sh=SHEET_IDS[t][s]; boolean gmrc="GMRC".equals(SUBJECTS[s]); int hr=gmrc?16:15,ms=gmrc?19:18,fs=gmrc?70:69;
            String[] cols=gmrc?concat(GMRC_WW_C,GMRC_WW_A,GMRC_PT_C,GMRC_PT_A,GMRC_PT_B,GMRC_EX):concat(STD_WW,STD_PT,STD_EX);
            // Fifty rows are blanked per group to match the cap checked in learners.
            clearCols(p,sh,hr,cols); for(int r=0;r<50;r++){ clearCols(p,sh,ms+r,cols); clearCols(p,sh,fs+r,cols); }
        }
        for(String c:DAYS_COLS) p.clear(39,c+"7"); for(int r=0;r<50;r++){ clearCols(p,39,7+r,ABSENT_COLS); clearCols(p,39,58+r,ABSENT_COLS); }
    }

    /**
     * The ampersand is replaced first so the entities added afterwards are not escaped twice.
     */
    private static String xmlEscape(String s){ return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;").replace("'","&apos;"); }

    /**
     * Returns the value to cache for a formula cell the plan does not edit, or null to leave it
     * unchanged. Sex cells in columns F and M of the roster sheet take the cached value directly.
     * Other formulas use only their first roster reference. A formula holding both MALE and FEMALE
     * literals maps the source to M or F.
     */
    private static Cell linkedFormulaResult(String path, String ref, String whole, Map<String,Cell> roster){
        if(whole==null||!whole.contains("<f")) return null;
        Matcher f=FORMULA_ELEMENT.matcher(whole); if(!f.find()) return null;
        String fx=f.group(1);
        if("xl/worksheets/sheet2.xml".equals(path)&&(ref.matches("F[4-9][0-9]?|F[1-4][0-9]|F5[0-3]")||ref.matches("M[4-9][0-9]?|M[1-4][0-9]|M5[0-3]"))){
            Cell c=roster.get(ref); return c==null?new Cell("",false):c;
        }
        Matcher m=STUDENT_REF.matcher(fx); if(!m.find()) return null; Cell src=roster.get(m.group(1).toUpperCase(Locale.ROOT)+m.group(2));
        if(fx.contains("\"MALE\"")&&fx.contains("\"FEMALE\"")) return src==null?new Cell("",false):("MALE".equalsIgnoreCase(src.value)?new Cell("M",false):("FEMALE".equalsIgnoreCase(src.value)?new Cell("F",false):new Cell("",false)));
        // A formula that is only the bare reference shows 0 when its source is empty, matching how
        // a spreadsheet displays a reference to a blank cell; any other formula gets empty text.
        return src!=null?src:(fx.trim().equals(m.group())?new Cell("0",true):new Cell("",false));
    }

    private static String withCachedFormula(String attrs, String whole, Cell c){
        // The old type attribute is dropped and text results are marked str. The first v element
        // is replaced; if there is none, one is inserted after the formula. A self-closing f
        // element has no close tag, so that case throws.
        String at=attrs.replaceAll("\\s+t=\"[^\"]*\"",""); if(!c.numeric) at+=" t=\"str\""; String v="<v>"+xmlEscape(c.value)+"</v>"; Matcher vm=VALUE_ELEMENT.matcher(whole); String body=vm.find()?vm.replaceFirst(Matcher.quoteReplacement(v)):null;
        if(body==null){ int f=whole.indexOf("</f>"); if(f<0) throw new IllegalStateException("Missing formula close tag"); body=whole.substring(0,f+4)+v+whole.substring(f+4); }
        return "<c"+at+">"+body+"</c>";
    }

    /**
     * A self-closing calcPr has its recalc attributes replaced. If there is no calcPr, one is
     * inserted just before the closing workbook tag.
     */
    private static byte[] markExcelRecalc(byte[] bytes){
        String xml=new String(bytes,StandardCharsets.UTF_8); Pattern tag=Pattern.compile("<calcPr\\b([^>]*?)/>"); Matcher m=tag.matcher(xml); String out;
        if(m.find()){ String attrs=m.group(1).replaceAll("\\s+(?:fullCalcOnLoad|forceFullCalc|calcMode)=\"[^\"]*\"",""); out=m.replaceFirst(Matcher.quoteReplacement("<calcPr"+attrs+" fullCalcOnLoad=\"1\" forceFullCalc=\"1\" calcMode=\"auto\"/>")); }
        else out=xml.replace("</workbook>","<calcPr fullCalcOnLoad=\"1\" forceFullCalc=\"1\" calcMode=\"auto\"/></workbook>");
        return out.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Each cell body is replaced completely, while its attributes, including any style, are kept
     * apart from the type attribute. Every planned reference must match a cell in this part, or
     * the export fails and names one missing reference.
     */
    private static byte[] patch(byte[] xmlBytes, LinkedHashMap<String,Cell> edits, String path, Map<String,Cell> roster) throws Exception {
        // StringBuffer is the type that appendReplacement accepts.
        String xml=new String(xmlBytes, StandardCharsets.UTF_8); Matcher m=CELL.matcher(xml); StringBuffer out=new StringBuffer(xml.length()+edits.size()*80);
        java.util.Set<String> matched=new java.util.HashSet<>();
        while(m.find()){ String ref=m.group(2); Cell c=edits.get(ref);
            // Cells without a planned edit are left as they are unless they hold a formula that
            // reads the roster.
            if(c==null){ Cell linked=linkedFormulaResult(path,ref,m.group(3),roster); if(linked!=null) m.appendReplacement(out,Matcher.quoteReplacement(withCachedFormula(m.group(1),m.group(3),linked))); continue; }
            matched.add(ref); String attrs=m.group(1).replaceAll("\\s+t=\"[^\"]*\"",""); String repl; if(c.value.isEmpty()) repl="<c"+attrs+"></c>"; else if(c.numeric) repl="<c"+attrs+"><v>"+c.value+"</v></c>"; else repl="<c"+attrs+" t=\"inlineStr\"><is><t xml:space=\"preserve\">"+xmlEscape(c.value)+"</t></is></c>"; m.appendReplacement(out, Matcher.quoteReplacement(repl));
        } m.appendTail(out); if(matched.size()!=edits.size()){ java.util.Set<String> missing=new java.util.HashSet<>(edits.keySet()); missing.removeAll(matched); throw new IOException("Template cell(s) missing in "+path+": "+missing.iterator().next()); }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static void export(Context c, String json, OutputStream os) throws Exception {
        if(json==null||json.isEmpty()) throw new IOException("Missing class data.");
        Plan p=plan(new JSONObject(json)); java.util.Set<String> seen=new java.util.HashSet<>();
        // Closing zout in try-with-resources also closes the caller's stream.
        try (InputStream raw=c.getAssets().open(TEMPLATE); ZipInputStream zin=new ZipInputStream(raw); ZipOutputStream zout=new ZipOutputStream(os)) {
            ZipEntry e; byte[] buf=new byte[65536]; boolean vba=false,workbook=false;
            while((e=zin.getNextEntry())!=null){ String name=e.getName(); if(name.equals("xl/vbaProject.bin")) vba=true; if(name.equals("xl/workbook.xml")) workbook=true; ZipEntry o=new ZipEntry(name); if(e.getTime()>0) o.setTime(e.getTime()); zout.putNextEntry(o);
                LinkedHashMap<String,Cell> edits=p.edits.get(name);
                // Parts that are not worksheets are copied byte for byte, except workbook.xml,
                // which is buffered so it can be marked for recalculation.
                if(edits==null&&(!name.startsWith("xl/worksheets/sheet")||!name.endsWith(".xml"))) {
                    if(name.equals("xl/workbook.xml")) { java.io.ByteArrayOutputStream partBuf=new java.io.ByteArrayOutputStream(); int n; while((n=zin.read(buf))!=-1) partBuf.write(buf,0,n); zout.write(markExcelRecalc(partBuf.toByteArray())); }
                    else { int n; while((n=zin.read(buf))!=-1) zout.write(buf,0,n); }
                }
                else { java.io.ByteArrayOutputStream partBuf=new java.io.ByteArrayOutputStream(); int n; while((n=zin.read(buf))!=-1) partBuf.write(buf,0,n); zout.write(patch(partBuf.toByteArray(),edits==null?new LinkedHashMap<String,Cell>():edits,name,p.rosterCache)); if(edits!=null)seen.add(name); }
                zout.closeEntry(); zin.closeEntry(); }
            // The checks run only after every entry has been copied, so a failure here comes after
            // output has already been written.
            if(!vba||!workbook) throw new IOException("The bundled v3.7 template is not a valid macro-enabled XLSM.");
            // Each sheet part that received planned edits must have appeared in the template zip.
            if(!seen.containsAll(p.edits.keySet())) throw new IOException("Required v3.7 template sheet was not found.");
            // finish writes the zip central directory before the streams are closed.
            zout.finish();
        }
    }
}
