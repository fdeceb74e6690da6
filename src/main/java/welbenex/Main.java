/*
 * Command-line tool that merges and relinks XMI models by chaining bundled XSLT stylesheets loaded
 * from the classpath. main parses the options and checks that every input file exists. It writes
 * the input and output names into a sources XML file in the working directory, then runs either
 * the streaming merge in transform2 (copy, relink, optional XMI 1.4 to 1.3 conversion,
 * serialization) or the report pipeline (copy, then HTML report). At the end it deletes the
 * intermediate files unless debug mode is set. Names ending in .zip are read and written as
 * single-entry archives by getInputStream, getOutputStream and the inner resolver, and the shared
 * start field times every step.
 */
package welbenex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avalon.excalibur.cli.CLArgsParser;
import org.apache.avalon.excalibur.cli.CLOption;
import org.apache.avalon.excalibur.cli.CLOptionDescriptor;
import org.apache.avalon.excalibur.cli.CLUtil;
import org.apache.xml.serializer.OutputPropertiesFactory;
import org.apache.xml.serializer.Serializer;
import org.apache.xml.serializer.SerializerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 
 * WelbeNex: This is the Main class to resolve links between XMI models
 */
public class Main
{

    private final SAXParserFactory parserFactory = SAXParserFactory.newInstance();

    private final SAXTransformerFactory stf = (SAXTransformerFactory) SAXTransformerFactory.newInstance();

    // XSLT-Files
    private static final String XSLT_COPY = "/welbenex/xslt/copy.xsl";
    /**
     * Classpath paths of the bundled stylesheets, loaded with getResourceAsStream; relink always
     * runs after the copy stage in both transform and transform2.
     */
    private static final String XSLT_RELINK = "/welbenex/xslt/relink.xsl";
    /**
     * HTML report stage; report applies it to the merged stream, while transform and transform2
     * apply it to an output file already written.
     */
    private static final String XSLT_REPORT = "/welbenex/xslt/htmlReport.xsl";
    /**
     * Applied after the relink stage only when convert is true in transform2.
     */
    private static final String XSLT_CONVERT = "/welbenex/xslt/transform14_to_13.xsl";

    // Temporary Files
    private static final String XML_SOURCES = "___sources___.xml";
    /**
     * Intermediate result of the first step in transform, read back by name in its second step;
     * like the sources file it is relative to the working directory, and main deletes both unless
     * -d is given.
     */
    private static final String TEMP_FILE = "___tmpfile___.xml";
    /**
     * Default report name used by main when -r yields no argument.
     */
    private static final String REPORT_FILE = "report.html";

    // used for time-measuring
    long start = 0;

    private SAXParser parser;
    private XMLReader reader;

    // Command line options
    private static final int HELP_OPT = 'h';
    /**
     * Option ids are the short option characters as ints, so the switch in main compares
     * CLOption.getId against them directly.
     */
    private static final int OUTPUT_OPT = 'o';
    private static final int REPORT_OPT = 'r';
    private static final int VIEW_OPT = 'v';
    private static final int DEBUG_OPT = 'd';
    private static final int CONVERT_OPT = 'c';

    /**
     * Option table shared by the parser in main and the help text in printUsage; help takes an
     * optional argument, output and report require one, and the remaining flags take none.
     */
    private static final CLOptionDescriptor[] CMD_LINE_OPTIONS = {
            new CLOptionDescriptor("help", CLOptionDescriptor.ARGUMENT_OPTIONAL, HELP_OPT, "Prints this help"),
            new CLOptionDescriptor("output", CLOptionDescriptor.ARGUMENT_REQUIRED, OUTPUT_OPT,
                    "The XMI output file name"),
            new CLOptionDescriptor("report", CLOptionDescriptor.ARGUMENT_REQUIRED, REPORT_OPT,
                    "Generate an report file"),
            new CLOptionDescriptor("view", CLOptionDescriptor.ARGUMENT_DISALLOWED, VIEW_OPT, "View the result"),
            new CLOptionDescriptor("convert", CLOptionDescriptor.ARGUMENT_DISALLOWED, CONVERT_OPT,
                    "Convert the result from XMI 1.4 to XMI 1.3"),
            new CLOptionDescriptor("debug", CLOptionDescriptor.ARGUMENT_DISALLOWED, DEBUG_OPT,
                    "Debug mode - does not delete intermediate files") };

    /**
     * create appropriate outputStream
     * 
     * @param output
     * @return OutputStream
     * @throws IOException
     */
    private OutputStream getOutputStream(String output) throws IOException
    {
        OutputStream os = null;

        // Example: out/result.xml.zip on a '/' platform gives idx 3 and entry result.xml; without
        // a separator idx is -1, so idx + 1 is 0 and the whole name minus .zip is used. The caller
        // must close the stream so the archive is finished.
        if (output.endsWith(".zip"))
        {
            // the archive holds a single entry named like the archive without ".zip"
            int idx = output.lastIndexOf(File.separator);
            os = new ZipOutputStream(new FileOutputStream(output));
            ((ZipOutputStream) os).putNextEntry(new ZipEntry(output.substring(idx + 1, output.length() - 4)));

        }
        else
        {
            // Any other name is written as a plain file, replacing existing content.
            os = new FileOutputStream(output);
        }
        return os;
    }

    /**
     * create appropriate inputStream
     * 
     * @param input
     * @return InputStream
     * @throws IOException
     */
    private InputStream getInputStream(String input) throws IOException
    {
        InputStream is = null;

        // Mirrors getOutputStream: the entry named like the archive is preferred, so a file
        // written as result.xml.zip reads back from its result.xml entry.
        if (input.endsWith(".zip"))
        {
            ZipFile archive = null;
            String name = "";
            ZipEntry zipEntry = null;

            try
            {
                archive = new ZipFile(input);
            }
            catch (IOException ioe)
            {
                System.out.println(ioe.getMessage());
                // The caller receives null rather than an exception when the archive can't be
                // opened.
                return null;
            }
            int idx = input.lastIndexOf(File.separator);

            // Strip the directory part and the four characters of .zip to get the expected entry
            // name.
            if (idx != -1)
            {
                name = input.substring(idx + 1, input.length() - 4);
            }
            else
            {
                name = input.substring(0, input.length() - 4);
            }
            zipEntry = archive.getEntry(name);
            // When no entry has that name, the first entry in archive order is used with a
            // warning; an archive without entries gives null.
            if (zipEntry == null)
            {
                Enumeration e = archive.entries();

                if (!e.hasMoreElements())
                {
                    System.out.println("No zip entry in zip input file!");
                    return null;
                }
                zipEntry = (ZipEntry) e.nextElement();
                System.out.print("Zip entry model name '");
                System.out.print(zipEntry.getName());
                System.out.print("' is different from archive name ");
                System.out.print(input);
                System.out.println("'!");
            }
            is = new BufferedInputStream(archive.getInputStream(zipEntry));
        }
        else
        {
            is = new BufferedInputStream(new FileInputStream(input));
        }
        return is;
    }

    /**
     * 
     * Transform function chain: merge: merge all input models (copy.xsl) relink: transform relink.xsl
     * 
     * @param inputFile
     *            - Name of the input XMI file
     * @param outputFile
     *            - Name of the output XMI file
     */
    public void transform(String inputFile, String outputFile, String report)
    {
        try
        {
            // Two-step file-based merge: copy.xsl writes the merged model to TEMP_FILE, relink.xsl
            // reads it back into the output, and a report step may follow. start is reset so
            // printed times count from the beginning of this run.
            start = System.currentTimeMillis();
            // TEMP_FILE ends in .xml, so getOutputStream opens a plain file in the working
            // directory.
            BufferedOutputStream tmp = new BufferedOutputStream(getOutputStream(TEMP_FILE));
            TransformerFactory t = TransformerFactory.newInstance();
            
            // Transformers created from t below inherit this resolver, so document(), include and
            // import lookups go through ZipResolver.
            t.setURIResolver(new ZipResolver());
            System.out.print("1. Step: merging ...");
            // This check only prints a message; the run goes on either way.
            if (getClass().getResourceAsStream(XSLT_COPY) == null)
            {
                System.out.println("InputStream is null!");
            }
            Transformer xf = t.newTransformer(new StreamSource(getClass().getResourceAsStream(XSLT_COPY)));
            // Errors and fatal errors in this step print stack traces; warnings are dropped.
            xf.setErrorListener(new ErrorHandler());
            InputStream is = getInputStream(inputFile);
            xf.transform(new StreamSource(is), new StreamResult(tmp));
            System.out.println((float) (System.currentTimeMillis() - start) / 1000);
            // The temp file must be closed before step two reads it by name, or buffered data
            // would still be missing from disk.
            tmp.close();

            OutputStream fos = null;
            StreamResult sr = null;
            // A null output name sends the relinked model to standard output.
            if (outputFile == null)
            {
                sr = new StreamResult(System.out);
            }
            else
            {
                fos = getOutputStream(outputFile);
                sr = new StreamResult(fos);
            }
            System.out.print("2. Step: relinking ...");
            TransformerFactory.newInstance().setURIResolver(new ZipResolver());
            // Built from t, so this transformer also uses the ZipResolver set at the start.
            xf = t.newTransformer(new StreamSource(getClass().getResourceAsStream(XSLT_RELINK)));
            // TEMP_FILE is passed as a system id and so is resolved relative to the working
            // directory.
            xf.transform(new StreamSource(TEMP_FILE), sr);
            System.out.println((float) (System.currentTimeMillis() - start) / 1000);

            // The report reads the written output file back by name, so it needs a real output
            // file; with standard output the step is skipped.
            if (report != null && outputFile != null)
            {
                System.out.print("3. Step: Generating report ... ");
                Transformer xfReport = t.newTransformer(new StreamSource(getClass().getResourceAsStream(XSLT_REPORT)));
                // Restarting the clock makes this step's time, and the final printed time, measure
                // only the report.
                start = System.currentTimeMillis();
                OutputStream reportStream = new BufferedOutputStream(new FileOutputStream(report));
                xfReport.transform(new StreamSource(outputFile), new StreamResult(reportStream));
                reportStream.close();
                System.out.println((float) (System.currentTimeMillis() - start) / 1000);
            }
            // Standard output is left open; only a file stream opened above is closed.
            if (fos != null)
            {
                fos.close();
            }
            System.out.println((float) (System.currentTimeMillis() - start) / 1000);
            System.out.println("Finished!");
        }
        catch (Exception e)
        {
            // On any failure both intermediate files are removed, each in its own try so one
            // failed delete doesn't skip the other; streams opened earlier are left as they are.
            try
            {
                new File(XML_SOURCES).delete();
            }
            catch (Exception e1)
            {
            }
            try
            {
                new File(TEMP_FILE).delete();
            }
            catch (Exception e1)
            {
            }
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 
     * report: htmlReport.xsl
     * 
     * @param inputFile
     *            - Name of the input XMI file
     * @param outputFile
     *            - Name of the output XMI File (unused)
     * @param htmlFile
     *            - Name of the output HTML Report file
     */

    public void report(String inputFile, String outputFile, String htmlFile)
    {
        try
        {
            // Single-pass SAX chain: the parsed input feeds copy.xsl, whose output feeds
            // htmlReport.xsl, which writes HTML to htmlFile; no XMI output is produced. The local
            // factory shadows the field of the same name.
            start = System.currentTimeMillis();
            SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
            stf.setURIResolver(new ZipResolver());
            // TransformerHandlers created by this factory use its ZipResolver for their lookups.
            TransformerHandler copy = stf.newTransformerHandler(new StreamSource(getClass().getResourceAsStream(
                    XSLT_COPY)));
            TransformerHandler report = stf.newTransformerHandler(new StreamSource(getClass().getResourceAsStream(
                    XSLT_REPORT)));
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(copy);
            // Registering the handler as lexical handler too forwards comments, CDATA and DTD
            // events, which a plain ContentHandler would not receive.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", copy);
            // All results must be set before parse starts, since events flow through the chain as
            // they are read.
            copy.setResult(new SAXResult(report));
            // Serializer with the default html output properties turns the report's SAX events
            // into HTML bytes.
            Serializer ser = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("html"));
            OutputStream fos = new BufferedOutputStream(new FileOutputStream(htmlFile));
            ser.setOutputStream(fos);
            report.setResult(new SAXResult(ser.asContentHandler()));
            // Parsing the input drives the whole chain; when parse returns, the report has been
            // written into fos.
            reader.parse(new InputSource(getInputStream(inputFile)));
            fos.close();
            System.out.println((float) (System.currentTimeMillis() - start) / 1000);
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 
     * transform2
     * 
     * @param inputFile
     *            - Name of the input XMI file
     * @param outputFile
     *            - Name of the output XMI file
     */
    public void transform2(String inputFile, String outputFile, String htmlFile, boolean convert)
    {
        try
        {
            // Streaming counterpart of transform without a temp file: parse, copy.xsl, relink.xsl,
            // optionally transform14_to_13.xsl, then the XML serializer writing to the output file
            // or standard output.
            start = System.currentTimeMillis();
            SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
            stf.setURIResolver(new ZipResolver());
            TransformerHandler copy = stf.newTransformerHandler(new StreamSource(getClass().getResourceAsStream(
                    XSLT_COPY)));
            TransformerHandler relink = stf.newTransformerHandler(new StreamSource(getClass().getResourceAsStream(
                    XSLT_RELINK)));
            // transform always names the last stage, so the serializer is attached to relink, or
            // to the convert stage when convert is true.
            TransformerHandler transform = relink;
            if(convert)
            {
                transform = stf.newTransformerHandler(new StreamSource(getClass().getResourceAsStream(XSLT_CONVERT)));
            }
            XMLReader reader = XMLReaderFactory.createXMLReader();
            reader.setContentHandler(copy);
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", copy);
            copy.setResult(new SAXResult(relink));
            if(convert)
            {
                // Inserted only on conversion; otherwise relink's result is the serializer set
                // below.
                relink.setResult(new SAXResult(transform));
            }
            // Default properties of the xml output method apply to the written model.
            Serializer ser = SerializerFactory.getSerializer(OutputPropertiesFactory.getDefaultMethodProperties("xml"));
            // Without an output file name the model goes to standard output, which stays open.
            OutputStream fos = outputFile == null ? System.out : getOutputStream(outputFile);
            ser.setOutputStream(fos);
            transform.setResult(new SAXResult(ser.asContentHandler()));
            reader.parse(new InputSource(getInputStream(inputFile)));
            // Closing a zip output also finishes its entry and writes the archive directory, so
            // the report below can read it back.
            if (outputFile != null)
            {
                fos.close();
            }
            // The report is built from the finished output file, read again through getInputStream
            // so a zipped output works too.
            if (htmlFile != null && outputFile != null)
            {
                System.out.print("Generating report ... ");
                Transformer xfReport = stf.newTransformer(new StreamSource(getClass().getResourceAsStream(XSLT_REPORT)));
                OutputStream reportStream = new BufferedOutputStream(new FileOutputStream(htmlFile));
                xfReport.transform(new StreamSource(getInputStream(outputFile)), new StreamResult(reportStream));
                reportStream.close();
            }
            System.out.println((float) (System.currentTimeMillis() - start) / 1000);
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * create temporary config File with src + target names (input + output) and write on Harddisk
     * 
     * @param in
     *            - inputModels
     * @param out
     *            - outputModel
     */
    public static void buildInputOutputFile(Vector in, String out, boolean convert)
    {
        // Writes XML_SOURCES in the working directory as data with children input, output and
        // config: one input/model with a filename attribute per name in order, one output/model
        // for out, and config holding convert with text Yes only when convert is set. Example:
        // inputs a.xml and b.xml with out r.xml give two input models and one output model.
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        try
        {
            builder = domFactory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element data = doc.createElement("data");
            doc.appendChild(data);
            Element input = doc.createElement("input");
            Element output = doc.createElement("output");
            Element config = doc.createElement("config");
            data.appendChild(input);
            data.appendChild(output);
            data.appendChild(config);
            if(convert)
            {
                Element convertXMI = doc.createElement("convert");
                convertXMI.appendChild(doc.createTextNode("Yes"));
                config.appendChild(convertXMI);
            }
            for (Iterator it = in.iterator(); it.hasNext();)
            {
                Element n = doc.createElement("model");
                // Elements of in are cast to String; any other type throws ClassCastException,
                // which lands in the generic catch below.
                n.setAttribute("filename", (String) it.next());
                input.appendChild(n);
            }
            Element n = doc.createElement("model");
            n.setAttribute("filename", out);
            output.appendChild(n);
            // An identity transformer serializes the DOM tree to the file.
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            xformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(new File(XML_SOURCES)));
        }
        catch (ParserConfigurationException e1)
        {
            // Neither catch rethrows, so main goes on to run the pipeline even when writing the
            // file failed.
            e1.printStackTrace();
        }
        catch (Exception se)
        {
            System.out.println(se.getMessage());
        }
    }

    /**
     * Print the command line help.
     */
    private static void printUsage()
    {
        // The usage line goes to standard error, the option list and example to standard output.
        System.err.println("usage: java -jar WelbeNex.jar [{-o,-output} filename] [-v] [-c] (modelname)+");
        System.out.println(CLUtil.describeOptions(CMD_LINE_OPTIONS));
        System.out.println("example: java -jar WelbeNex.jar -o result.xml componentA.xml componentB.xml interfaces.xml -c");
    }

    /**
     * Returns true only if every name in files exists on disk; all names are checked before
     * returning so each missing one is reported, and an empty vector yields true.
     */
    public static boolean checkInputFiles(Vector files)
    {
        boolean retVal = true;

        for (Iterator i = files.iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            File f = new File(name);

            if (!f.exists())
            {
                System.out.println("[ERROR] Input File '" + name + "' doesn't exist: ");
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * 
     * View the result (open with an HTML viewer)
     * 
     * @param filename
     *            - Name of the report file
     */
    public void viewResult(String filename)
    {
        try
        {
            // Opens a Swing window rendering the given HTML file; any exception is printed, and
            // since the frame is made visible last, no window appears in that case.
            JFrame frame = new JFrame("LINKER-Result");
            // Window placed at x 100, y 200, sized 600 wide and 500 high.
            frame.setBounds(100, 200, 600, 500);
            // 1. Viewer erzeugen
            File file = new File(filename);
            // JEditorPane loads and renders the page from the file URL.
            JEditorPane htmlPane = new JEditorPane(file.toURL());
            htmlPane.setEditable(false);
            // 2. Scrollbares JPanel erzeugen
            JScrollPane scrollPane = new JScrollPane();
            // 3. Viewer dem Panel hinzufügen
            scrollPane.getViewport().add(htmlPane);
            // 4. Frame laden
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.getContentPane().add(scrollPane);
            // Exiting on close ends the whole process, which otherwise stays alive for the Swing
            // event thread after main returns.
            frame.setVisible(true);
        }
        catch (Exception e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * MAIN-Application
     * 
     * @param args
     */
    public static void main(String[] args)
    {
        // create the CLArgsParser object
        CLArgsParser parser = new CLArgsParser(args, CMD_LINE_OPTIONS);
        // print any encountered illegal options
        if (null != parser.getErrorString())
        {
            // Illegal options stop the run before any file is written.
            System.err.println("Error: " + parser.getErrorString());
            return;
        }
        // outputFile stays null without -o, so the model goes to standard output.
        Vector inputFiles = new Vector();
        String outputFile = null;
        String htmlFile = null;
        boolean view = false;
        boolean debug = false;
        boolean convert = false;

        // Options arrive in command-line order; plain arguments are collected as input names, and
        // for repeated options the last value wins.
        List options = parser.getArguments();
        int size = options.size();
        // Nonzero selects report instead of transform2.
        int generateReport = 0;
        for (int i = 0; i < size; i++)
        {
            CLOption option = (CLOption) options.get(i);
            switch (option.getId())
            {
            case CLOption.TEXT_ARGUMENT:
                inputFiles.add(option.getArgument());
                break;
            case HELP_OPT:
                printUsage();
                // Help exits with status 1 without writing or deleting anything.
                System.exit(1);
                break;
            case OUTPUT_OPT:
                outputFile = option.getArgument();
                break;
            case REPORT_OPT:
                generateReport = 1;
                htmlFile = option.getArgument();
                // Falls back to report.html when the option carries no argument.
                if (htmlFile == null)
                {
                    htmlFile = REPORT_FILE;
                }
                break;
            case VIEW_OPT:
                view = true;
                break;
            case CONVERT_OPT:
                convert = true;
                break;
            case DEBUG_OPT:
                debug = true;
                break;
            default:
                break;
            }
        }
        // If any input is missing nothing runs, but the cleanup below still executes.
        if (checkInputFiles(inputFiles))
        {
            // Written before either pipeline runs; the file records all input names and the output
            // name, while only the first input is parsed directly below.
            buildInputOutputFile(inputFiles, outputFile, convert);
            Main m = new Main();
            if (inputFiles.size() > 0)
            {
                // With -r the report pipeline runs and no merged model is written; otherwise the
                // merge runs and receives htmlFile for its own report branch.
                if (generateReport != 0)
                {
                    m.report((String) inputFiles.get(0), outputFile, htmlFile);
                }
                else
                {
                    m.transform2((String) inputFiles.get(0), outputFile, htmlFile, convert);
                }
                if (view)
                {
                    // Shows the HTML file named by -r.
                    m.viewResult(htmlFile);
                }
            }
            else
            {
                System.out.println("[ERROR] At least two input models are necessary!");
                printUsage();
                // Exits with -1, which skips the cleanup below.
                System.exit(-1);
            }
        }
        try
        {
            // Debug mode keeps both intermediate files for inspection; deleting a file that was
            // never created just returns false.
            if (!debug)
            {
                new File(XML_SOURCES).delete();
                new File(TEMP_FILE).delete();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * ZipResolver: resolves plain files, zip archives and bundled stylesheets
     */
    private class ZipResolver implements URIResolver
    {
        /**
         * Called by the XSLT processor for each document(), include or import href; relative hrefs
         * are opened relative to the working directory, and base is ignored.
         */
        public Source resolve(String href, String base) throws TransformerException
        {
            String filename = href;
            InputStream stream = null;

            // Progress is printed only for model names ending in .xml or .zip, except the sources
            // file itself; the time shown uses the outer start field.
            boolean showProgress = ((filename.endsWith(".xml") || filename.endsWith(".zip")) && !(filename.compareTo(XML_SOURCES) == 0));
            if (showProgress) System.out.print("parsing ... " + href + " - ");
            try
            {
                ZipFile archive = null;
                String name = "";
                ZipEntry zipEntry = null;

                // Same entry lookup as getInputStream: the entry named like the archive without
                // .zip, else the first entry, with the warning on standard error.
                if (filename.endsWith(".zip"))
                {
                    archive = new ZipFile(filename);

                    int idx = filename.lastIndexOf(File.separator);

                    if (idx != -1)
                    {
                        name = filename.substring(idx + 1, filename.length() - 4);
                    }
                    else
                    {
                        name = filename.substring(0, filename.length() - 4);
                    }

                    zipEntry = archive.getEntry(name);

                    if (zipEntry == null)
                    {
                        Enumeration e = archive.entries();

                        if (!e.hasMoreElements())
                        {
                            System.out.println("No zip entry in zip input file!");

                            // A null Source tells the processor to resolve the href by its own
                            // means.
                            return null;
                        }

                        zipEntry = (ZipEntry) e.nextElement();
                        System.err.print("Zip entry model name '");
                        System.err.print(zipEntry.getName());
                        System.err.print("' is different from archive name ");
                        System.err.print(filename);
                        System.err.println("'!");
                    }

                    stream = new BufferedInputStream(archive.getInputStream(zipEntry));
                    if (showProgress)
                    {
                        System.out.println((float) (System.currentTimeMillis() - start) / 1000);
                    }
                }
                else
                {
                    // Plain names are opened as files; a missing file throws and drops to the
                    // classpath fallback below.
                    stream = new BufferedInputStream(new FileInputStream(filename));
                    if (showProgress)
                    {
                        System.out.println((float) (System.currentTimeMillis() - start) / 1000);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure to open the href as a file or archive falls back to a classpath
                // resource under /welbenex/xslt/, so bundled stylesheets resolve by bare name.
                try
                {
                    // fall back to the stylesheets bundled with the application
                    stream = getClass().getResourceAsStream("/welbenex/xslt/" + filename);
                }
                catch (Exception ex2)
                {
                    System.err.println(ex2.getMessage());
                }
            }
            // The stream is wrapped without a system id, and is null when the classpath lookup
            // found nothing.
            return new SAXSource(new InputSource(stream));

        }
    }

    /**
     * Listener used by the first step of transform: errors and fatal errors print stack traces
     * without rethrowing.
     */
    private class ErrorHandler implements ErrorListener
    {
        public void error(TransformerException exception) {
            exception.printStackTrace();
        }

        public void fatalError(TransformerException exception) {
            exception.printStackTrace();
        }

        /**
         * Warnings are discarded.
         */
        public void warning(TransformerException exception) {
        }

    }
}
