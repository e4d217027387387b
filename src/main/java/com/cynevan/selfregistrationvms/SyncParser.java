/*
 * Takes a sync response held as one string and, on a low-priority background thread, writes its
 * sections into the local database. run calls one parser per section in a fixed order. Each parser
 * cuts its section out of the string using the first opening and closing tag, then feeds it to a
 * new SAX reader. An anonymous handler gathers child element text into its fields and writes a
 * record when that record's element closes. Progress text goes to Updater during parsing, the
 * last-sync time is updated after all sections, and Updater.syncParsed is called at the end
 * whether or not anything failed.
 */
package com.cynevan.selfregistrationvms;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

//Parses the sync data on a background thread and stores it in the local database
public class SyncParser implements Runnable{
    /**
     * Both fields are set by ParseData before the thread starts and read by run on that thread;
     * Thread.start makes writes made before it visible to the new thread, which is why they are
     * assigned first.
     */
    private Context context;
    private String data;

    /**
     * Returns at once without parsing anything itself. The caller learns that the work has ended
     * only through the Updater.syncParsed call made at the end of run.
     */
    void ParseData(Context context, String data) {
        this.context = context;
        this.data = data;
        Thread thread = new Thread(this);
        // Minimum priority asks the scheduler to favour other threads, such as the UI thread, over
        // this parse work.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public void run() {
        // Sections are parsed in this fixed order. Each parser catches its own SAX and database
        // exceptions, so one bad section does not stop the rest. An exception reaches the catch
        // here only from code outside those inner try blocks, such as indexOf on a null data
        // string or substring when a closing tag comes before its opening tag. In that case the
        // remaining sections and the last-sync update are skipped.
        try {
            ParseBasicData(context, data);//<Basic>
            ParseDestination(context, data);//<DCs>
            ParseVisitorType(context, data);//<Ts>
            ParseHostDept(context, data);//<HDs>
            ParseHost(context, data);//<Hts>
            ParsePurpose(context, data);//<Ps>
            ParseVisitorCard(context, data);//<Pas>
            ParseQuestionSets(context, data);
            ParseQuestions(context, data);
            // Reached only if every parser returned normally. It stamps the sync time even when a
            // section was absent or its parse ended in a logged error.
            Log.i("Database", Database.UpdateLastSync(context).toString());
        } catch (Exception e) {
            Log.i("Database error", e.getMessage());
        } finally {
            // Placed in finally so Updater is told that parsing has ended after success and after
            // any exception alike.
            Updater.syncParsed();
        }
    }

    /**
     * Reads the single-value settings under <Basic>. Each recognised element's text is written to
     * its own Database setting when the element closes. Unknown element names fall through the
     * switch and only clear the buffer. Nothing is written if either tag is missing.
     */
    private static void ParseBasicData(final Context context, String data) {
        // indexOf finds the first occurrence, so only the first <Basic> section is used. The
        // substring below keeps the opening tag and stops just before the closing one: for data
        // "x<Basic><A>1</A></Basic>" it yields "<Basic><A>1</A>".
        int indexStart = data.indexOf("<Basic>");
        int indexEnd = data.indexOf("</Basic>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            // The index checks and substring run outside the try below, so a closing tag found
            // before the opening tag makes substring throw here, and that exception escapes to
            // run.
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                // A new factory and parser are built for each section. Only the handler's
                // callbacks matter; no document tree is kept.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    // Collects text since the last end tag. It is cleared only in endElement,
                    // never in startElement, so any text between an end tag and the next start
                    // tag, whitespace included, is prefixed to the next element's value. The
                    // expected input has no such text.
                    String buffer = "";

                    // Left empty because this section has no records to count, unlike the list
                    // sections below.
                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                    }

                    public void endElement(String uri, String localName, String qName) {
                        // qName is matched without regard to nesting depth, so an element with one
                        // of these names anywhere inside <Basic> triggers its update.
                        switch(qName){
                            case "ConfigCode":{
                                Log.i("ConfigCode", ""+Database.UpdateConfigCode(context, buffer));
                                // Receiving a location code also marks the config code status as
                                // "true".
                                Log.i("ConfigCode Status", ""+Database.UpdateConfigCodeStatus(context, "true"));
                                Updater.syncProgressUpdate("Processing location code");
                            }break;
                            case "CompanyUID":{
                                Log.i("CompanyUID", ""+Database.UpdateCompanyUID(context, buffer));
                                Updater.syncProgressUpdate("Processing company UID");
                            }break;
                            case "TermsConditions":{
                                Log.i("TermsConditions", ""+Database.UpdateTermsConditions(context, buffer));
                                Updater.syncProgressUpdate("Processing terms and conditions");
                            }break;
                            case "ApiKey":{
                                Log.i("ApiKey", ""+Database.UpdateApiKey(context, buffer));
                                Updater.syncProgressUpdate("Processing API Key");
                            }break;
                            case "Logo":{
                                Log.i("Logo", ""+Database.UpdateCompanyLogo(context, buffer));
                                Updater.syncProgressUpdate("Processing Logo");
                            }break;
                            case "SetID":{
                                Log.i("QuestionSetID", ""+Database.UpdateQuestionSetID(context, buffer));
                                Updater.syncProgressUpdate("Processing question Set ID");
                            }break;
                            case "SelfRegistrationVMS":{
                                String appStatus = "false";
                                // The flag is numeric: "1" stores "true", and any other integer
                                // such as "0" or "2" stores "false". Text that is not an integer
                                // makes parseInt throw, which stops this section's parse and lands
                                // in the catch below. Settings already written earlier in the
                                // section stay written.
                                if(Integer.parseInt(buffer) == 1){
                                    appStatus = "true";
                                }
                                Log.i("AppStatus", ""+Database.UpdateAppStatus(context, appStatus));
                                Updater.syncProgressUpdate("Processing status");
                            }break;
                        }
                        // Clearing here keeps one element's text from leaking into the next. An
                        // enclosing element that closes after its children sees only the text that
                        // came after its last child.
                        buffer = "";
                    }

                    // SAX may deliver one element's text in several chunks, so the chunks are
                    // appended rather than assigned.
                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                // Callbacks run synchronously inside parse, so every database write for this
                // section is done by the time parse returns or throws.
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                // Parse and database errors are logged and swallowed so that run goes on to the
                // next section.
                Log.i("Database", "ParseBasicData - Error while parsing - "+e.getMessage());
            }
        }
    }

    /**
     * Reads each <DC> record under <DCs>. ID, Name and Status are kept in handler fields as their
     * elements close, and the closing DC writes the three as one row through
     * replaceOrInsertDestination. A record's child elements must therefore come before its end
     * tag.
     */
    private static void ParseDestination(final Context context, String data) {
        int indexStart = data.indexOf("<DCs>");
        int indexEnd = data.indexOf("</DCs>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    // Counts DC elements started so far. It is 1 for the first record and 3 for
                    // the third, giving the progress text "Processing destination(s) [3]".
                    int index = 0;
                    int id = 0;
                    String name = "";
                    // Status starts as "Active" and, like id and name, is not reset between
                    // records. A DC with no Status element is written with the previous record's
                    // status, or with "Active" if it is the first record.
                    String status = "Active";
                    String buffer = "";

                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                        if (qName.equals("DC")) {
                            index++;
                        }
                    }

                    public void endElement(String uri, String localName, String qName) {
                        switch(qName){
                            case "ID":{
                                // A non-numeric or empty ID makes parseInt throw
                                // NumberFormatException. The parse stops there: rows written for
                                // earlier DC records remain, and later records are skipped.
                                id = Integer.parseInt(buffer);
                            }break;
                            case "Name":{
                                name = buffer;
                            }break;
                            case "Status":{
                                status = buffer;
                            }break;
                            case "DC":{
                                Updater.syncProgressUpdate("Processing destination(s) ["+index+"]");
                                // Written only at the close of DC, so the row holds whatever id,
                                // name and status were last seen inside or before this record.
                                Log.i("Database", Database.replaceOrInsertDestination(context, id, name, status).toString());
                            }break;
                        }
                        buffer = "";
                    }

                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                Log.i("Database", "ParseDestination - Error while parsing - "+e.getMessage());
            }
        }
    }

    /**
     * Uses the same record pattern as the destination parser, applied to <T> records under <Ts>
     * and written through replaceOrInsertVisitorType. id, name and status carry over to the next T
     * when a record omits them.
     */
    private static void ParseVisitorType(final Context context, String data) {
        int indexStart = data.indexOf("<Ts>");
        int indexEnd = data.indexOf("</Ts>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    int index = 0;
                    int id = 0;
                    String name = "";
                    String status = "Active";
                    String buffer = "";

                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                        // Only T start tags advance the progress count; the fields themselves are
                        // not reset here.
                        if (qName.equals("T")) {
                            index++;
                        }
                    }

                    public void endElement(String uri, String localName, String qName) {
                        switch(qName){
                            case "ID":{
                                // Non-integer ID text ends this section's parse and skips the
                                // remaining visitor types.
                                id = Integer.parseInt(buffer);
                            }break;
                            case "Name":{
                                name = buffer;
                            }break;
                            case "Status":{
                                status = buffer;
                            }break;
                            case "T":{
                                Updater.syncProgressUpdate("Processing visitor type(s) ["+index+"]");
                                Log.i("Database", Database.replaceOrInsertVisitorType(context, id, name, status).toString());
                            }break;
                        }
                        buffer = "";
                    }

                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                Log.i("Database", "ParseVisitorType - Error while parsing - "+e.getMessage());
            }
        }
    }

    /**
     * Same record pattern for <P> records under <Ps>, written through replaceOrInsertPurpose. run
     * calls it after the host sections and before the visitor cards.
     */
    private static void ParsePurpose(final Context context, String data) {
        int indexStart = data.indexOf("<Ps>");
        int indexEnd = data.indexOf("</Ps>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    int index = 0;
                    int id = 0;
                    String name = "";
                    String status = "Active";
                    String buffer = "";

                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                        if (qName.equals("P")) {
                            index++;
                        }
                    }

                    public void endElement(String uri, String localName, String qName) {
                        switch(qName){
                            case "ID":{
                                // Non-integer ID text ends this section's parse; purposes already
                                // written stay in the database.
                                id = Integer.parseInt(buffer);
                            }break;
                            case "Name":{
                                name = buffer;
                            }break;
                            case "Status":{
                                status = buffer;
                            }break;
                            case "P":{
                                Updater.syncProgressUpdate("Processing purpose(s) ["+index+"]");
                                // For the second purpose the progress text reads "Processing
                                // purpose(s) [2]".
                                Log.i("Database", Database.replaceOrInsertPurpose(context, id, name, status).toString());
                            }break;
                        }
                        buffer = "";
                    }

                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                Log.i("Database", "ParsePurpose - Error while parsing - "+e.getMessage());
            }
        }
    }

    /**
     * Same record pattern for <Pa> records under <Pas>, except that the second value comes from a
     * Code element instead of Name. It is written through replaceOrInsertVisitorCard.
     */
    private static void ParseVisitorCard(final Context context, String data) {
        int indexStart = data.indexOf("<Pas>");
        int indexEnd = data.indexOf("</Pas>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    int index = 0;
                    int id = 0;
                    String code = "";
                    // As in the other list sections, a missing Status reuses the previous card's
                    // value, or "Active" for the first card.
                    String status = "Active";
                    String buffer = "";

                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                        if (qName.equals("Pa")) {
                            index++;
                        }
                    }

                    public void endElement(String uri, String localName, String qName) {
                        switch(qName){
                            case "ID":{
                                // Non-integer ID text ends this section's parse; cards already
                                // written stay in the database.
                                id = Integer.parseInt(buffer);
                            }break;
                            case "Code":{
                                code = buffer;
                            }break;
                            case "Status":{
                                status = buffer;
                            }break;
                            case "Pa":{
                                Updater.syncProgressUpdate("Processing visitor card(s) ["+index+"]");
                                Log.i("Database", Database.replaceOrInsertVisitorCard(context, id, code, status).toString());
                            }break;
                        }
                        buffer = "";
                    }

                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                Log.i("Database", "ParseVisitorCard - Error while parsing - "+e.getMessage());
            }
        }
    }

    /**
     * Same record pattern for <Qset> records under <Qsets>, written through
     * replaceOrInsertQuestionSet. run calls it directly before ParseQuestions, whose records carry
     * a SetID value.
     */
    private static void ParseQuestionSets(final Context context, String data) {
        int indexStart = data.indexOf("<Qsets>");
        int indexEnd = data.indexOf("</Qsets>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    int index = 0;
                    int id = 0;
                    String name = "";
                    String status = "Active";
                    String buffer = "";

                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                        if (qName.equals("Qset")) {
                            index++;
                        }
                    }

                    public void endElement(String uri, String localName, String qName) {
                        switch(qName){
                            case "ID":{
                                // Non-integer ID text ends this section's parse; question sets
                                // already written stay in the database.
                                id = Integer.parseInt(buffer);
                            }break;
                            case "Name":{
                                name = buffer;
                            }break;
                            case "Status":{
                                status = buffer;
                            }break;
                            case "Qset":{
                                Updater.syncProgressUpdate("Processing question set(s) ["+index+"]");
                                Log.i("Database", Database.replaceOrInsertQuestionSet(context, id, name, status).toString());
                            }break;
                        }
                        buffer = "";
                    }

                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                Log.i("Database", "ParseQuestionSets - Error while parsing - "+e.getMessage());
            }
        }
    }

    /**
     * Reads <Ques> records under <Quess>, each with up to seven child values. They are written
     * together through replaceOrInsertQuestion when the record closes.
     */
    private static void ParseQuestions(final Context context, String data) {
        int indexStart = data.indexOf("<Quess>");
        int indexEnd = data.indexOf("</Quess>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    int index = 0;
                    int id = 0;
                    String question = "";
                    int seq = 0;
                    int setId = 0;
                    int typeId = 0;
                    String selection = "";
                    String status = "Active";
                    String buffer = "";

                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                        // Only typeId and selection are reset at each Ques start, to 1 and the
                        // empty string. A question with no TypeID or Selection element therefore
                        // gets these defaults, while id, question, seq, setId and status still
                        // carry over from the previous question when omitted.
                        if (qName.equals("Ques")) {
                            index++;
                            typeId = 1;
                            selection = "";
                        }
                    }

                    public void endElement(String uri, String localName, String qName) {
                        switch(qName){
                            case "ID":{
                                id = Integer.parseInt(buffer);
                            }break;
                            case "Question":{
                                question = buffer;
                            }break;
                            case "Seq":{
                                // Seq, SetID and TypeID are parsed like ID, so non-integer text in
                                // any of them ends this section's parse at that point.
                                seq = Integer.parseInt(buffer);
                            }break;
                            case "SetID":{
                                setId = Integer.parseInt(buffer);
                            }break;
                            case "TypeID":{
                                typeId = Integer.parseInt(buffer);
                            }break;
                            case "Selection":{
                                // The selection text is stored as received; nothing here splits or
                                // checks it.
                                selection = buffer;
                            }break;
                            case "Status":{
                                status = buffer;
                            }break;
                            case "Ques":{
                                Updater.syncProgressUpdate("Processing question(s) ["+index+"]");
                                // All eight values are passed in one call after every child
                                // element of the question has closed.
                                Log.i("Database", Database.replaceOrInsertQuestion(context, id, question, seq, setId, typeId, selection, status).toString());
                            }break;
                        }
                        buffer = "";
                    }

                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                Log.i("Database", "ParseQuestions - Error while parsing - "+e.getMessage());
            }
        }
    }

    /**
     * Same record pattern for <HD> records under <HDs>, written through replaceOrInsertHostDept.
     * run calls it just before ParseHost.
     */
    private static void ParseHostDept(final Context context, String data) {
        int indexStart = data.indexOf("<HDs>");
        int indexEnd = data.indexOf("</HDs>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    int index = 0;
                    int id = 0;
                    String name = "";
                    String status = "Active";
                    String buffer = "";

                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                        if (qName.equals("HD")) {
                            index++;
                        }
                    }

                    public void endElement(String uri, String localName, String qName) {
                        switch(qName){
                            case "ID":{
                                // Non-integer ID text ends this section's parse; departments
                                // already written stay in the database.
                                id = Integer.parseInt(buffer);
                            }break;
                            case "Name":{
                                name = buffer;
                            }break;
                            case "Status":{
                                status = buffer;
                            }break;
                            case "HD":{
                                Updater.syncProgressUpdate("Processing hostdept(s) ["+index+"]");
                                // The progress count here is the number of HD elements started so
                                // far, including the current one.
                                Log.i("Database", Database.replaceOrInsertHostDept(context, id, name, status).toString());
                            }break;
                        }
                        buffer = "";
                    }

                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                Log.i("Database", "ParseHostDept - Error while parsing - "+e.getMessage());
            }
        }
    }

    /**
     * Same record pattern for <Ht> records under <Hts>, written through replaceOrInsertHost, with
     * the usual carry-over of id, name and status between records.
     */
    private static void ParseHost(final Context context, String data) {
        int indexStart = data.indexOf("<Hts>");
        int indexEnd = data.indexOf("</Hts>");
        if ((indexStart != -1) && (indexEnd != -1)) {
            String stringXML = data.substring(indexStart, indexEnd);
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser parser = factory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                reader.setContentHandler(new DefaultHandler() {
                    int index = 0;
                    int id = 0;
                    String name = "";
                    String status = "Active";
                    String buffer = "";

                    public void startElement(String uri, String localName, String qName,
                                             Attributes attributes) {
                        if (qName.equals("Ht")) {
                            index++;
                        }
                    }

                    public void endElement(String uri, String localName, String qName) {
                        switch(qName){
                            case "ID":{
                                // Non-integer ID text ends this section's parse; hosts already
                                // written stay in the database.
                                id = Integer.parseInt(buffer);
                            }break;
                            case "Name":{
                                name = buffer;
                            }break;
                            case "Status":{
                                status = buffer;
                            }break;
                            case "Ht":{
                                Updater.syncProgressUpdate("Processing host name(s) ["+index+"]");
                                // For the fourth host the progress text reads "Processing host
                                // name(s) [4]".
                                Log.i("Database", Database.replaceOrInsertHost(context, id, name, status).toString());
                            }break;
                        }
                        buffer = "";
                    }

                    public void characters(char ch[], int start, int length) {
                        buffer += new String(ch, start, length);
                    }
                });
                reader.parse(new InputSource(new StringReader(stringXML)));
            } catch (Exception e) {
                // Logged and swallowed like the other sections, so run still goes on to
                // ParsePurpose.
                Log.i("Database", "ParseHost - Error while parsing - "+e.getMessage());
            }
        }
    }

}
