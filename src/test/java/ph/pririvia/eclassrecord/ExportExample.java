/*
 * Writes one exported workbook to disk on demand, reading the record from the file named by the
 * json property, or from the bundled sample, and writing to the out property's path.
 */
package ph.pririvia.eclassrecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The caller's part, run on demand under Robolectric: {@code mvn test -Dtest=ExportExample
 * [-Djson=record.json] [-Dout=record.xlsm]}. Without -Djson it exports the bundled sample record.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportExample {
    @Test
    public void export() throws Exception {
        String jsonPath = System.getProperty("json");
        String json;
        // Without -Djson the record is read as a classpath resource next to this class.
        if (jsonPath == null) {
            try (InputStream in = ExportExample.class.getResourceAsStream("sample-record.json")) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } else {
            json = new String(Files.readAllBytes(new File(jsonPath).toPath()), StandardCharsets.UTF_8);
        }
        // The absolute path is printed so the file can be found whatever directory the build runs
        // from.
        File out = new File(System.getProperty("out", "target/example.xlsm")).getAbsoluteFile();
        try (OutputStream os = new FileOutputStream(out)) {
            ExactWorkbookExporter.export(RuntimeEnvironment.getApplication(), json, os);
        }
        System.out.println("Wrote " + out);
    }
}
