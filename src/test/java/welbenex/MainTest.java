package welbenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program's jobs on the example models, as a user runs them.
 */
public class MainTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Removes the intermediate files that main or transform leave in the working directory.
     */
    @After
    public void removeIntermediateFiles()
    {
        // main and transform write these files into the working directory rather than the
        // temporary folder, so they must be deleted here. Otherwise one test's leftovers would
        // break the absence check in mergesAndRelinks or feed stale text to debugKeepsSourcesFile.
        new File("___sources___.xml").delete();
        new File("___tmpfile___.xml").delete();
    }

    /**
     * Copies an example model into the temporary folder, zipped as name.zip when zip is set.
     */
    private String model(String name, boolean zip) throws IOException
    {
        File file = new File(folder.getRoot(), zip ? name + ".zip" : name);
        try (InputStream in = getClass().getResourceAsStream("/" + name))
        {
            if (zip)
            {
                try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
                {
                    // The entry keeps the plain model name, so the unzipped content looks the same
                    // as the unzipped copy.
                    out.putNextEntry(new ZipEntry(name));
                    in.transferTo(out);
                }
            }
            else
            {
                Files.copy(in, file.toPath());
            }
        }
        return file.getPath();
    }

    /**
     * Runs main and returns what it printed.
     */
    private String run(String... args)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured only while main runs. The finally block restores the real stream even
        // if main throws, so later tests print normally.
        System.setOut(new PrintStream(printed, true));
        try
        {
            Main.main(args);
        }
        finally
        {
            System.setOut(old);
        }
        return printed.toString();
    }

    /**
     * Reads a file as text.
     */
    private String read(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the path of a new file in the temporary folder.
     */
    private String output(String name)
    {
        return new File(folder.getRoot(), name).getPath();
    }

    /**
     * Merges the three models and relinks the links between them, into a file or, without -o, to
     * standard output.
     */
    @Test
    public void mergesAndRelinks() throws IOException
    {
        String result = output("result.xml");
        String[] models = { model("componentA.xml", false), model("componentB.xml", false),
                model("interfaces.xml", false) };
        String printed = run("-o", result, models[0], models[1], models[2]);
        String xml = read(result);
        assertTrue(printed, printed.contains("parsing ... "));
        // The models must appear in the result in the order they were given on the command line.
        assertTrue(xml.indexOf("name=\"componentA\"") < xml.indexOf("name=\"componentB\""));
        assertTrue(xml.indexOf("name=\"componentB\"") < xml.indexOf("name=\"interfaces\""));
        assertTrue(xml.contains("<UML:Interface xmi.idref=\"i.IOrderService\"/>"));
        assertTrue(xml.contains("<UML:Class xmi.idref=\"a.Order\"/>"));
        // logging.xml is not among the inputs, so this link keeps its file reference. The links
        // into interfaces.xml are merged into local idrefs instead.
        assertTrue(xml.contains("<UML:Class href=\"logging.xml#l.Logger\"/>"));
        assertFalse(xml.contains("href=\"interfaces.xml"));
        // A limit of -1 keeps trailing empty strings, so the piece count minus one equals the tag
        // count even when the text ends with the tag. The merged result must have exactly one
        // content section.
        assertEquals(1, xml.split("<XMI.content>", -1).length - 1);
        assertFalse(new File("___sources___.xml").exists());
        // Without -o, the same result goes to standard output.
        assertTrue(run(models).contains("<UML:Class xmi.idref=\"a.Order\"/>"));
    }

    /**
     * Reads a zipped first and a zipped later model and writes a zipped result.
     */
    @Test
    public void readsAndWritesZippedModels() throws IOException
    {
        String result = output("result.xml.zip");
        // Zipped and plain inputs are mixed on purpose, to cover a zipped first model and a zipped
        // later one.
        run("-o", result, model("componentA.xml", true), model("componentB.xml", false), model("interfaces.xml", true));
        try (ZipFile zip = new ZipFile(result))
        {
            // The zipped output holds its model under the output name without .zip.
            String xml = new String(zip.getInputStream(zip.getEntry("result.xml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            assertTrue(xml.contains("name=\"componentA\""));
            assertTrue(xml.contains("<UML:DataType xmi.idref=\"i.String\"/>"));
            assertTrue(xml.contains("<UML:Class xmi.idref=\"a.Order\"/>"));
        }
    }

    /**
     * A missing input file is named and nothing is written.
     */
    @Test
    public void missingInputWritesNothing() throws IOException
    {
        String result = output("result.xml");
        String missing = output("missing.xml");
        // The missing file comes after a real one, so nothing may be written even though the first
        // input was read.
        String printed = run("-o", result, model("componentA.xml", false), missing);
        assertTrue(printed, printed.contains("[ERROR] Input File '" + missing + "' doesn't exist"));
        assertFalse(new File(result).exists());
    }

    /**
     * Debug mode keeps the sources file.
     */
    @Test
    public void debugKeepsSourcesFile() throws IOException
    {
        String componentB = model("componentB.xml", false);
        run("-d", "-o", output("result.xml"), model("componentA.xml", false), componentB);
        // The sources file lists each input by the path given on the command line.
        assertTrue(read("___sources___.xml").contains("<model filename=\"" + componentB + "\"/>"));
    }

    /**
     * The report of the merged models lists every link and counts the resolved ones.
     */
    @Test
    public void reportsLinks() throws IOException
    {
        String report = output("report.html");
        String result = output("result.xml");
        run("-r", report, "-o", result, model("componentA.xml", false), model("componentB.xml", false),
                model("interfaces.xml", false));
        String html = read(report);
        assertTrue(html, html.startsWith("<html>"));
        // componentB counts 5 links, matching the totals below: 4 resolved plus 1 unresolved.
        assertTrue(html.contains("<td>componentB</td><td>5</td>"));
        assertTrue(html.contains("<td>realizes</td><td>interfaces.xml#i.IOrderService</td><td>IOrderService</td>"
                + "<td>resolved</td>"));
        assertTrue(html.contains("<td>log</td><td>logging.xml#l.Logger</td><td></td><td>unresolved</td>"));
        assertTrue(html.contains("Resolved: 4, unresolved: 1"));
        // With -r, only the report is written, even when -o is given.
        assertFalse(new File(result).exists());
    }

    /**
     * The three-step transform writes the relinked model and a report of the links left open.
     */
    @Test
    public void transformWritesModelAndReport() throws IOException
    {
        // interfaces.xml is left out here, so none of the four links can resolve.
        Vector models = new Vector();
        models.add(model("componentB.xml", false));
        models.add(model("componentA.xml", false));
        String result = output("result.xml");
        String report = output("report.html");
        Main.buildInputOutputFile(models, result, false);
        new Main().transform((String) models.get(0), result, report);
        assertTrue(read(result).contains("<UML:Class xmi.idref=\"a.Order\"/>"));
        String html = read(report);
        assertTrue(html.contains("<td>Order</td><td>interfaces.xml#i.author</td><td></td><td>unresolved</td>"));
        assertTrue(html.contains("Resolved: 0, unresolved: 4"));
    }

    /**
     * Converts the merged model to XMI 1.3, and leaves a model in 1.3 form as it is.
     */
    @Test
    public void convertsToXmi13() throws IOException
    {
        String result = output("result.xml");
        run("-c", "-o", result, model("componentA.xml", false), model("componentB.xml", false),
                model("interfaces.xml", false));
        String xml = read(result);
        assertTrue(xml.contains("<XMI xmlns:UML=\"href://org.omg/UML/1.3\" xmi.version=\"1.1\">"));
        assertTrue(xml.contains("<XMI.metamodel xmi.name=\"UML\" xmi.version=\"1.3\"/>"));
        assertFalse(xml.contains("org.omg.xmi.namespace.UML"));
        assertTrue(xml.contains("<UML:AssociationEnd.type>"));
        assertFalse(xml.contains("participant"));
        assertTrue(xml.contains("<UML:TaggedValue xmi.id=\"a.tv\" tag=\"author\" value=\"alice\"/>"));

        String again = output("again.xml");
        // Converting a model already in 1.3 form must give byte-identical text.
        run("-c", "-o", again, result);
        assertEquals(xml, read(again));
    }
}
