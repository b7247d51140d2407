/*
 * Reads a clinical XML summary from a file, turns its immunization, patient, medication, allergy
 * and condition sections into a new VaDataWrapper, and installs and stores it through the data
 * manager. parse drives the work: it loads the stored decrypted wrapper, builds a DOM, runs the
 * section parsers in a fixed order, merges annotations from stored records unless upgrading, then
 * checks connectivity, sends collected codes and provider names to remote services, deduplicates
 * and stores. Each section parser first indexes coded entry elements by the ID their reference
 * points at, then walks the section's table rows and uses that index to enrich each row's record.
 * On any exception parse puts the stored wrapper back and rethrows.
 */
package com.valdanix.ibb.xmlparser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.DrugListWrapper;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.myhealthevet.VaDataWrapper;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.BaseCondition;
import com.valdanix.ibb.models.BaseMedication;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DrugLookup;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.VaAllergy;
import com.valdanix.ibb.models.VaCondition;
import com.valdanix.ibb.models.VaImmunization;
import com.valdanix.ibb.models.VaMedication;
import com.valdanix.ibb.models.VaUserInfo;
import com.valdanix.ibb.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses a VA health summary (CCD XML) into the VA data wrapper
 */

public class VaXmlParser {
    private static final String TAG = VaXmlParser.class.getSimpleName();
    /**
     * displayName holds the custodian name found by the latest parse and is what getDisplayName
     * returns.
     */
    String xml, displayName;
    /**
     * Output pattern for every stored date; a parsed 5 March 2020 prints as 2020-03-05.
     */
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Parses the first eight characters of an immunization effectiveTime value, such as 20190415.
     */
    private DateTimeFormatter noHypenFormat = DateTimeFormat.forPattern("yyyyMMdd");
    /**
     * Same compact pattern, used for the patient birthTime value.
     */
    private DateTimeFormatter formatNoHypens = DateTimeFormat.forPattern("yyyyMMdd");
    /**
     * Parses dates written in table text, such as "Mar 05, 2020", from medication, condition
     * comment and allergy cells.
     */
    private DateTimeFormatter htmlFormat = DateTimeFormat.forPattern("MMM dd, yyyy");
    private XmlPullParserFactory xmlFactoryObject;
    private XmlPullParser myParser;
    /**
     * Created fresh on each parse and attached to the new wrapper.
     */
    private XmlData xmlData;
    /**
     * dataWrapper receives this parse's records; existingDataWrapper is the previously stored
     * data, which supplies annotations and is reinstalled on failure or when offline.
     */
    private VaDataWrapper dataWrapper, existingDataWrapper;
    /**
     * Codes and free-text names gathered from every section, with repeats skipped by contains;
     * sent to the conditions API once all sections are parsed.
     */
    private List<ConditionsProcedures> conditionsProceduresList;
    private Api api;
    /**
     * Provider and facility names met while parsing, each held as an NpiProvider whose NPI code is
     * the name text; turned into Provider records and passed to api.addNpiProviders at the end of
     * parse.
     */
    private List<NpiProvider> npiCodesRequiringLookup;
    /**
     * Provider records built from npiCodesRequiringLookup, one per distinct provider by Provider
     * equality.
     */
    private ArrayList<Provider> providers;
    /**
     * When true, parse skips annotation merging of medications, conditions, allergies and
     * immunizations, the copying of annotated records, and deduplication.
     */
    private boolean upgrading;

    /**
     * The three collection fields are created only here and parse never clears them, so entries
     * accumulate across parse calls on the same instance.
     */
    public VaXmlParser(Api api) {
        this.conditionsProceduresList = new ArrayList();
        this.npiCodesRequiringLookup = new ArrayList();
        this.providers = new ArrayList();
        this.upgrading = false;
        this.api = api;
    }

    /**
     * Parses records from XML into POJOs in dataWrapper
     * @param xmlStream
     * @throws Exception
     */

    public void parse(File xmlStream, Supplier<Boolean> cancel, boolean upgrading) throws Exception {
        // Stored on the instance, so the flag stays in force for later two-argument parse calls on
        // this same instance.
        this.upgrading = upgrading;
        parse(xmlStream, cancel);
    }

    /**
     * Runs the whole import, polling cancel between steps. The first two cancellation checks
     * return quietly and leave the data manager untouched; every later one throws "cancelled",
     * which the catch block answers by reinstalling existingDataWrapper before rethrowing.
     */
    public void parse(File xmlStream, Supplier<Boolean> cancel) throws Exception {
        // Loaded before anything else so the catch block has the stored wrapper to restore; the
        // annotation steps below also read its annotated records.
        existingDataWrapper = api.getDataManager().getVaDataManager().getUnencryptedData(api.getAesEncrypter());
        try {
            InputStream xmlStreamIn = new FileInputStream(xmlStream);
            DocumentBuilderFactory factory =DocumentBuilderFactory.newInstance();
            try {
                // Turning off external general and parameter entities keeps the parser from
                // loading external entity content; a parser that rejects either feature name keeps
                // its defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder b = factory.newDocumentBuilder();
            Document xmlDocument = b.parse(xmlStreamIn);
            // Normalizing merges adjacent text nodes, so parseForDisplayName's
            // getFirstChild().getNodeValue() sees the custodian name as one text node.
            xmlDocument.getDocumentElement().normalize();
            if (cancel.get()) return;
            // A new XmlData and wrapper per parse; every section parser adds its records to this
            // wrapper.
            xmlData = new XmlData();
            dataWrapper = new VaDataWrapper();
            dataWrapper.xmlData = xmlData;
            if (cancel.get()) return;
            Element root = xmlDocument.getDocumentElement();

            displayName = parseForDisplayName(root);

            // One XPath object is shared by all section parsers; the element and nodes helpers
            // compile each expression on every call.
            XPath xpath = XPathFactory.newInstance().newXPath();

            if (cancel.get()) { throw new Exception("cancelled"); }

            // Each section parser catches and logs its own exceptions, so a missing section, where
            // element returns null and getParentNode then fails, leaves that record list empty
            // while the following sections still run.
            parseForImmunizations(root, xpath);

            if (cancel.get()) { throw new Exception("cancelled"); }

            parseUserInfo(root, xpath);

            if (cancel.get()) { throw new Exception("cancelled"); }

            parseForMeds(root, xpath);

            if (cancel.get()) { throw new Exception("cancelled"); }

            parseForAllergies(root, xpath);

            if (cancel.get()) { throw new Exception("cancelled"); }

            parseForConditions(root, xpath);

            if (cancel.get()) { throw new Exception("cancelled"); }

            // Moves user annotations from stored records onto matching new records, carries
            // self-entered records into the new lists, and prunes stored records that no longer
            // appear; skipped on upgrade.
            if (!upgrading) {
                updateMedicationAnnotations(existingDataWrapper.getAnnotatedRecords().getMedications(), dataWrapper.getRecords().getMedications());
                updateConditionAnnotations(existingDataWrapper.getAnnotatedRecords().getConditions(), dataWrapper.getRecords().getConditions());
                updateAllergyAnnotations(existingDataWrapper.getAnnotatedRecords().getAllergies(), dataWrapper.getRecords().getAllergies());
                updateImmunizationAnnotations(existingDataWrapper.getAnnotatedRecords().getImmunizations(), dataWrapper.getRecords().getImmunizations());
            }

            if (cancel.get()) { throw new Exception("cancelled"); }

            if (!upgrading) {
                // The stored annotated records, already pruned by the update calls above, become
                // the new wrapper's annotated set.
                dataWrapper.setAnnotatedRecords(existingDataWrapper.getAnnotatedRecords());
            }

            if (cancel.get()) { throw new Exception("cancelled"); }

            // Checked before any conditions or provider lookup: the stored wrapper is reinstalled
            // and the throw reaches the catch block, which reinstalls it again and rethrows.
            if (!api.getNetworkUtils().isOnline()) {
                api.getDataManager().getVaDataManager().setDataWrapper(existingDataWrapper);
                throw new Exception("offline");
            }

            Type collectionType = new TypeToken<List<ConditionsProcedures>>(){}.getType();
            api.getGson().toJson(conditionsProceduresList, collectionType);
            // Sends every collected code and name to the conditions API, using the care-services
            // id mapped to the key "VA".
            api.getConditionsApi().getConditionsOrProceduresFor(api.getSourceIdCareServicesMap().get("VA"), conditionsProceduresList);

            // Converts collected names into Provider records; an NPI code equal to "Unknown,
            // Provider" is skipped, and contains keeps the same provider from being added twice.
            for (NpiProvider npiProvider : npiCodesRequiringLookup) {
                Provider provider = new Provider(npiProvider.getNpiCode());
                if (!providers.contains(provider) && !npiProvider.getNpiCode().equals("Unknown, Provider")) {
                    provider.setType(Api.ModelType.VA);
                    provider.setSource(Api.ModelType.VA.name());
                    providers.add(provider);
                }
            }

            dataWrapper.getRecords().setProviders(providers);

            // Runs even when upgrading: stored providers that match a new one give it their
            // annotated fields, and stored providers with no match are removed from the annotated
            // list.
            updateProviderAnnotations(existingDataWrapper.getAnnotatedRecords().getProviders(), dataWrapper.getRecords().getProviders());

            // Recorded once records and providers are assembled, before the new wrapper is
            // installed and before the second connectivity check.
            api.getSharedPreferencesUtils().saveVaLastDownloadedDate(DateTime.now());

            // Installs the new wrapper so the deduplication calls and saveVaRecordCount below
            // operate on it.
            api.getDataManager().getVaDataManager().setDataWrapper(dataWrapper);

            // A second connectivity check; going offline at this point replaces the just-installed
            // wrapper with the stored one before throwing.
            if (!api.getNetworkUtils().isOnline()) {
                api.getDataManager().getVaDataManager().setDataWrapper(existingDataWrapper);
                throw new Exception("offline");
            }

            if (!upgrading) {
                api.getDrugApi().deduplicateMedications();
                api.getConditionsApi().deduplicateConditions();
            }

            api.saveVaRecordCount();

            // Reattaches the stored annotated records to whatever wrapper the data manager now
            // holds, right before it is encrypted and stored.
            if (existingDataWrapper != null) {
                api.getDataManager().getVaDataManager().getDataWrapper().setAnnotatedRecords(existingDataWrapper.getAnnotatedRecords());
            }

            api.getDataManager().getVaDataManager().store(api.getAesEncrypter());

            // Passes the collected entries as gathered, repeats and any "Unknown, Provider" entry
            // included.
            api.addNpiProviders(npiCodesRequiringLookup);

            api.getSharedPreferencesUtils().removeVirusNotificationDate();

        } catch (Exception ex) {
            // Any failure, including cancellation and being offline, reinstalls the previous
            // wrapper in the data manager before the exception goes back to the caller.
            api.getDataManager().getVaDataManager().setDataWrapper(existingDataWrapper);
            Log.d(TAG, "exception getting records");
            throw ex;
        }
    }

    /**
     * Matches stored providers to new ones with contains and indexOf, so it relies on Provider
     * equality. Example: stored [P1, P2] and new [P1'] equal to P1 leaves P1' carrying P1's
     * annotated fields and removes P2 from the stored list; unlike the other update methods there
     * is no self-entered case.
     */
    public void updateProviderAnnotations(List<Provider> existingProviders, List<Provider> newProviders) {
        List<Provider> toBeRemoved = new ArrayList<>();
        for (Provider existingProvider : existingProviders) {
            if (newProviders.contains(existingProvider)) {
                newProviders.get(newProviders.indexOf(existingProvider)).copyAnnotatedFieldsOnlyFrom(existingProvider);
            } else {
                toBeRemoved.add(existingProvider);
            }
        }

        if (toBeRemoved.size() > 0) {
            existingProviders.removeAll(toBeRemoved);
        }
    }

    /**
     * Reads the section whose templateId root equals either of two values. Entries are indexed by
     * reference ID, each table row becomes a VaMedication, and all kept medications are then sent
     * to the drug API; exceptions are only logged.
     */
    private void parseForMeds(Element root, XPath xpath) {
        try {
            Element section = element(root, xpath, "//ClinicalDocument/component/structuredBody/component/section/templateId[@root = \"2.16.840.1.113883.10.20.22.2.1\" or @root = \"2.16.840.1.113883.10.20.22.2.1.1\"]");
            // The XPath match is the templateId element itself; its parent is the section.
            section = (Element) section.getParentNode();
            NodeList entry = nodes(section, xpath, "entry");
            HashMap<String, Element> lookups = new HashMap<>();
            for (int i=0; i < entry.getLength(); i++) {
                Element n = (Element) entry.item(i);
                // Only entries whose coded product carries an originalText reference are indexed;
                // others are never reachable from the table.
                Element nn = element(n, xpath, "substanceAdministration/consumable/manufacturedProduct/manufacturedMaterial/code/originalText/reference");
                if (nn != null) {
                    String ref = nn.getAttribute("value");
                    // Six parent steps climb from reference through originalText, code,
                    // manufacturedMaterial, manufacturedProduct and consumable to
                    // substanceAdministration, the element getXmlMedicationData queries relative
                    // to.
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    // Drops the first character of the reference value, so "#med1" becomes "med1",
                    // which must equal a table content ID exactly, letter case included.
                    String referenceId = ref.substring(1);
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    lookups.put(referenceId, nn);
                }
            }

            // Only the first tbody in the section is read, and each tr in it is treated as one
            // medication.
            Element tableElement = (Element) section.getElementsByTagName("tbody").item(0);
            NodeList rows = tableElement.getElementsByTagName("tr");
            double quantity;
            for (int rowNum = 0; rowNum < rows.getLength(); rowNum++)
            {
                Element cell = (Element) rows.item(rowNum);
                VaMedication medication = new VaMedication();
                // A random hash per row; it identifies the medication in the drug lookup sent
                // below.
                medication.setHash(UUID.randomUUID().toString());
                medication.setSource(Constants.SOURCE_VA);
                medication.setType(Api.ModelType.VA);
                NodeList cells = cell.getElementsByTagName("td");
                // one marks that a non-empty medication name was found, and only such rows are
                // kept; stop ends both cell loops for the row.
                boolean one = false;
                boolean stop = false;
                for (int j=0; j <cells.getLength() && !stop; j++)
                {
                    cell = (Element) cells.item(j);
                    NodeList cellNodes = cell.getElementsByTagName("content");
                    for (int currNodeIndex = 0; currNodeIndex < cellNodes.getLength() && !stop; currNodeIndex++) {
                        Element node = (Element) cellNodes.item(currNodeIndex);
                        String value = node.getAttribute("ID");
                        // IDs are matched by lowercased prefix, so an ID like "mndMedication3"
                        // hits the "mndmedication" branch while the original-case ID is kept for
                        // the lookup key.
                        String theValue = value.toLowerCase();
                        if (theValue.indexOf("mndmedication") == 0) {
                            String medicine = node.getTextContent();
                            if (!TextUtils.isEmpty(medicine)) {
                                one = true;
                                // set raw name, standard, and look for XML translation from table
                                medication.setStandard(Api.Standard.text);
                                medication.setCode(medicine);
                                medication.setName(medicine);
                                // A coded entry found under this ID can replace the text code and
                                // switch the standard.
                                getXmlMedicationData(lookups, xpath, medication, value);
                            } else {
                                // An empty medication name discards the whole row, including any
                                // fields already set from earlier cells.
                                stop = true;
                                one = false;
                                break;
                            }
                        }  // end if

                        if (theValue.indexOf("mndsig") == 0) {
                            String sig = node.getTextContent();
                            if (!TextUtils.isEmpty(sig.trim())) {
                                medication.setInstructions(sig.trim());
                            }
                        }  // end if

                        if (theValue.indexOf("mndstatus") == 0) {
                            String status2 = node.getTextContent();
                            if (!TextUtils.isEmpty(status2.trim())) {
                                // Any non-empty status other than "active", compared ignoring
                                // case, marks the medication not in use; a blank status leaves the
                                // flag unset.
                                if (status2.trim().equalsIgnoreCase("active")) {
                                    medication.setInUse(HMContext.TRUE);
                                }
                                else {
                                    medication.setInUse(HMContext.FALSE);
                                }
                            }
                        }  // end if

                        if (theValue.indexOf("mndprovider") == 0) {
                            String prov = node.getTextContent();
                            if (!TextUtils.isEmpty(prov)) {
                                // The provider's display text serves as both first name and NPI
                                // code; the real provider lookup happens later through the
                                // collected list.
                                NpiProvider npiProvider = new NpiProvider();
                                npiProvider.setLegalFirstName(prov);
                                npiProvider.setLastName("");
                                npiProvider.setNpiCode(prov);
                                npiCodesRequiringLookup.add(npiProvider);
                                medication.setProviderNpi(prov);
                            }
                        }  // end if

                        if (theValue.indexOf("mndlastdispensed") == 0) {
                            String firstDate = node.getTextContent();
                            if (!TextUtils.isEmpty(firstDate.trim())) {
                                // Expects text like "Mar 05, 2020" and stores it as "2020-03-05".
                                // Text that does not match leaves the serviced date unset.
                                DateTime d = null;
                                try {
                                    d = htmlFormat.parseDateTime(firstDate.trim());
                                } catch (Exception ex) {
                                }
                                if (d != null) {
                                    String refillDate = format.print(d);
                                    if (!TextUtils.isEmpty(refillDate)) {
                                        medication.setServicedDate(refillDate);
                                    }
                                }
                            }
                        }  // end if

                        if (theValue.indexOf("mndquantity") == 0) {
                            String quant = node.getTextContent();
                            if (!TextUtils.isEmpty(quant.trim())) {
                                try {
                                    // Text that is not a plain number, such as "30 tabs", makes
                                    // parseDouble throw and leaves the quantity unset.
                                    quantity = Double.parseDouble(quant.trim());
                                    medication.setQuantity(quantity);
                                } catch (Exception ex) {

                                }
                            }
                        }  // end if

                        if (theValue.indexOf("mndsource") == 0) {
                            String source = node.getTextContent();
                            if (!TextUtils.isEmpty(source)) {
                                // Facility text is trimmed and used as both business name and NPI
                                // code, and is also queued for lookup.
                                NpiProvider npiProvider = new NpiProvider();
                                npiProvider.setLegalBusinessName(source.trim());
                                npiProvider.setNpiCode(source.trim());
                                npiCodesRequiringLookup.add(npiProvider);
                                medication.setFacilityNpi(source.trim());
                            }
                        }  // end if
                    }  // end for
                }  // end for

                if (one) {
                    dataWrapper.getRecords().getMedications().add(medication);
                }
            }  // end for

            // Each kept medication is sent with its code, hash, standard, type name, name, in-use
            // flag and serviced date; nothing is sent when no medication was kept.
            List<Medication> medications = dataWrapper.getRecords().getMedications();
            List<DrugLookup> drugs = new ArrayList<>();
            if (medications != null && medications.size() > 0) {
                for (Medication medication : medications) {
                    drugs.add(new DrugLookup(medication.getCode(), medication.getHash(), medication.getStandard(), medication.getType().name(),
                            medication.getName(), Boolean.valueOf(medication.getInUse()),
                            medication.getServicedDate()));
                }

                DrugListWrapper drugsWrapper = api.getDrugApi().getDrugsWrapperFor(drugs);
                // On an API error the stored wrapper is put back in the data manager and the drug
                // list is not saved, but parse still goes on with the remaining sections.
                if (drugsWrapper.apiError != null) {
                    Log.d(TAG, "drugsWrapper size="+drugsWrapper.drugs.size());
                    api.getDataManager().getVaDataManager().setDataWrapper(existingDataWrapper);
                } else {
                    api.getDrugApi().saveDrugList(drugsWrapper.drugs);
                }
            }
        } catch (Exception ex) {
            Log.d(TAG, "Exception e="+ex.getMessage());
        }

    }

    /**
     * Each table row becomes a VaCondition with a text code; coded data from the matching entry
     * can replace that code, and the latest dated comment in the row sets its billable period.
     * Exceptions are only logged.
     */
    private void parseForConditions(Element root, XPath xpath) {
        try {
            Element section = element(root, xpath, "//ClinicalDocument/component/structuredBody/component/section/templateId[@root = \"2.16.840.1.113883.10.20.22.2.5\" or @root = \"2.16.840.1.113883.10.20.22.2.5.1\"]");
            section = (Element) section.getParentNode();
            NodeList entry = nodes(section, xpath, "entry");
            HashMap<String, Element> lookups = new HashMap<>();
            for (int i=0; i < entry.getLength(); i++) {
                Element n = (Element) entry.item(i);
                Element nn = element(n, xpath, "act/entryRelationship/observation/text/reference");
                if (nn != null) {
                    String ref = nn.getAttribute("value");
                    String referenceId = ref.substring(1);
                    // Three parent steps climb from reference through text and observation to
                    // entryRelationship; getXmlConditionData queries observation/value relative to
                    // it.
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    lookups.put(referenceId, nn);
                }
            }

            Element tableElement = (Element) section.getElementsByTagName("tbody").item(0);
            NodeList rows = tableElement.getElementsByTagName("tr");
            String problem;

            DateTime highestEffTime;
            DateTime effTime;

            for (int rowNum = 0; rowNum < rows.getLength(); rowNum++)
            {
                Element cell = (Element) rows.item(rowNum);
                VaCondition condition = new VaCondition();
                condition.setType(Api.ModelType.VA);
                condition.setSource(Api.ModelType.VA.name());
                BillablePeriod billablePeriod = new BillablePeriod();
                // 1930-01-01 is the period kept when a row has no dated comment.
                billablePeriod.start = "1930-01-01";
                billablePeriod.end = "1930-01-01";
                condition.setBillablePeriod(billablePeriod);
                condition.setStandard(Api.Standard.text);
                condition.setHash(UUID.randomUUID().toString());
                NodeList cells = cell.getElementsByTagName("td");
                // Here one turns true only when an empty problem name is found, and it then ends
                // both cell loops.
                boolean one = false;
                // Reset for every row; only comment dates later than this default can replace it.
                highestEffTime = new DateTime("1930-01-01");
                effTime = null;
                for (int j=0; j <cells.getLength() && !one; j++)
                {
                    cell = (Element) cells.item(j);

                    // see if there is a list in this cell
                    NodeList lst = cell.getElementsByTagName("list");
                    if (lst != null && lst.getLength() > 0) {
                        // look for "item" elements
                        Element li = (Element) lst.item(0);
                        NodeList items = li.getElementsByTagName("item");
                        if (items != null && items.getLength() > 0) {
                            // find the ones that might have the current date
                            for (int k=0; k < items.getLength(); k++) {
                                Element item = (Element) items.item(k);
                                NodeList itemNodes = item.getElementsByTagName("content");
                                if (itemNodes != null && itemNodes.getLength() > 0) {
                                    Element itemNode = (Element) itemNodes.item(0);
                                    if (itemNode != null) {
                                        String value = itemNode.getAttribute("ID");
                                        // Comments start with a date: "Mar 05, 2020 note text"
                                        // splits into pieces whose first three, "Mar 05, 2020",
                                        // parse to 2020-03-05. More than three pieces are needed,
                                        // so a comment holding only a date is not read.
                                        if (!TextUtils.isEmpty(value) && value.toLowerCase().indexOf("pndcomment") == 0) {
                                            String comment = itemNode.getTextContent();
                                            // Newlines become spaces so a date broken across lines
                                            // still splits into separate pieces.
                                            comment = comment.replace("\n", " ");
                                            String[] pieces = comment.split(" ");
                                            if (pieces.length > 3) {
                                                String potential = pieces[0] + " " + pieces[1] + " " + pieces[2];
                                                try {
                                                    effTime = htmlFormat.parseDateTime(potential);
                                                    if (effTime != null) {
                                                        // Keeps the latest date among all comments seen so
                                                        // far in the row.
                                                        if (effTime.isAfter(highestEffTime)) {
                                                            highestEffTime = effTime;
                                                        }
                                                    }
                                                } catch (Exception ex) {

                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }
                    // Rewritten after every cell with the latest date so far, so the final period
                    // reflects every comment cell scanned before the loop ended.
                    String endDateStr = format.print(highestEffTime);
                    BillablePeriod endDate = new BillablePeriod();
                    endDate.start = endDateStr;
                    endDate.end = endDateStr;
                    condition.setBillablePeriod(endDate);

                    NodeList cellNodes = cell.getElementsByTagName("content");
                    for (int currNodeIndex = 0; currNodeIndex < cellNodes.getLength() && !one; currNodeIndex++) {
                        Element node = (Element) cellNodes.item(currNodeIndex);
                        String value = node.getAttribute("ID");

                        String theValue = value.toLowerCase();
                        // The second test excludes IDs such as "pndProblemCode1", which share the
                        // prefix but hold a code rather than the name.
                        if (theValue.indexOf("pndproblem") == 0 && theValue.indexOf("pndproblemcode") == -1) {
                            String val = node.getTextContent();
                            if (!TextUtils.isEmpty(val)) {
                                problem = val;
                                condition.setName(problem);
                                condition.setCode(problem);
                                condition.setStandard(Api.Standard.text);
                                // The problem text is queued as a text-standard entry for the
                                // conditions lookup.
                                ConditionsProcedures cp = new ConditionsProcedures(problem);
                                cp.setStandard("text");
                                if (!conditionsProceduresList.contains(cp)) {
                                    conditionsProceduresList.add(cp);
                                }
                            } else {
                                // An empty problem name ends scanning of this row, but the
                                // condition is still added below with whatever it already holds.
                                one = true;
                                break;
                            }
                            // Coded entry data found under this ID may replace the code and
                            // standard set just above.
                            getXmlConditionData(lookups, xpath, condition, value);
                        }  // end if

                        if (theValue.indexOf("pndstatus") == 0) {
                            String status2 = node.getTextContent();
                            if (!TextUtils.isEmpty(status2.trim())) {
                                if (status2.trim().equalsIgnoreCase("active")) {
                                    condition.setConditionPresent(HMContext.TRUE);
                                }
                                else {
                                    condition.setConditionPresent(HMContext.FALSE);
                                }
                            }
                        }  // end if

                        if (theValue.indexOf("pndprovider") == 0) {
                            String prov = node.getTextContent();
                            if (!TextUtils.isEmpty(prov)) {
                                NpiProvider npiProvider = new NpiProvider();
                                npiProvider.setLegalFirstName(prov);
                                npiProvider.setLastName("");
                                npiProvider.setNpiCode(prov);
                                // The provider text becomes the condition's provider NPI.
                                condition.setProviderNpi(prov);
                            }
                        }  // end if

                        if (theValue.indexOf("pndsource") == 0) {
                            String source = node.getTextContent();
                            if (!TextUtils.isEmpty(source.trim())) {
                                NpiProvider npiProvider = new NpiProvider();
                                npiProvider.setLegalBusinessName(source.trim());
                                npiProvider.setNpiCode(source.trim());
                                // Facility text is trimmed and queued for lookup as well as stored
                                // on the condition.
                                npiCodesRequiringLookup.add(npiProvider);
                                condition.setFacilityNpi(source.trim());
                            }
                        }  // end if
                    }  // end for
                }  // end for

                // Queues the final code under the final standard name, so a condition coded from
                // the entry is registered both as text above and under its coded standard here.
                ConditionsProcedures cp = new ConditionsProcedures(condition.getCode());
                cp.setStandard(condition.getStandard().name());
                if (!conditionsProceduresList.contains(cp)) {
                    conditionsProceduresList.add(cp);
                }
                // Every row that finishes without an exception is added, unlike the other
                // sections, which keep only rows with a name.
                dataWrapper.getRecords().getConditions().add(condition);
            }  // end for
        } catch (Exception ex) {
            Log.d(TAG, "Exception e="+ex.getMessage());
        }
    }

    /**
     * Uses the substanceAdministration indexed under the content ID. A non-empty code attribute on
     * its product code replaces the text code; only a code system name equal to rxnorm, ignoring
     * case, also switches the standard and stores the fixed code-system string. Other names leave
     * the text standard with the new code, and exceptions are only logged.
     */
    private void getXmlMedicationData(HashMap<String, Element> lookups, XPath xpath, VaMedication med, String key) {
        try {
            Element sa = lookups.get(key);
            Element ee = element(sa, xpath, "consumable/manufacturedProduct/manufacturedMaterial/code");
            if (ee != null) {
                String code = ee.getAttribute("code");
                if (!TextUtils.isEmpty(code.trim())) {
                    med.setCode(code);
                    String codeSystem = ee.getAttribute("codeSystemName");
                    if (!TextUtils.isEmpty(codeSystem.trim())) {
                        if (codeSystem.trim().equalsIgnoreCase("rxnorm")) {
                            med.setStandard(Api.Standard.rxnorm);
                            med.setCodeSystem("2.16.840.1.113883.6.88");
                        }
                    }
                }  // end if
            }  // end if
        } catch (Exception ex) {
            Log.d(TAG, "getXmlMedicationData e="+ex.getMessage());
        }
    }

    /**
     * Reads observation/value of the indexed entryRelationship, then possibly its translation,
     * overwriting the condition's code, code system and standard, and queuing coded entries in
     * conditionsProceduresList.
     */
    private void getXmlConditionData(HashMap<String, Element> lookups, XPath xpath, VaCondition condition, String key) {
        try {
            Element sa = lookups.get(key);
            Element ee = element(sa, xpath, "observation/value");
            if (ee != null) {
                // get the codeSystem attribute and look to see if it's snomed
                String codeSystem = ee.getAttribute("codeSystem");
                String codeSystemName = ee.getAttribute("codeSystemName");
                String code = ee.getAttribute("code");
                boolean foundFirst = false;
                if (!TextUtils.isEmpty(code)) {
                    foundFirst = true;
                    condition.setCode(code);
                }
                // Without a codeSystem attribute the code found above is not final, and the
                // translation is consulted as well.
                if (!TextUtils.isEmpty(codeSystem)) {
                    condition.setCodeSystem(codeSystem);
                    // a named system other than snomed falls through to the translation
                    boolean otherSystem = false;
                    if (!TextUtils.isEmpty(codeSystemName)) {
                        if (codeSystemName.toLowerCase().indexOf("snomed") != -1) {
                            condition.setStandard(Api.Standard.snomed);
                            ConditionsProcedures cp = new ConditionsProcedures(code);
                            cp.setStandard("snomed");
                            if (!conditionsProceduresList.contains(cp)) {
                                conditionsProceduresList.add(cp);
                            }
                        } else {
                            otherSystem = true;
                        }
                    }
                    // Example: code "C1" with a codeSystem and name "SNOMED CT" returns here as
                    // snomed; with name "X" it falls through, and a translation named "ICD-10-CM"
                    // sets icd10 and replaces C1 with its own code.
                    if (foundFirst && !otherSystem)
                        return;

                }
            }

            Element nn = element(sa, xpath, "observation/value/translation");
            if (nn != null) {
                String codeSystem = nn.getAttribute("codeSystem");
                if (!TextUtils.isEmpty(codeSystem)) {
                    condition.setCodeSystem(codeSystem);
                }
                String code = nn.getAttribute("code");
                if (!TextUtils.isEmpty(code)) {
                    condition.setCode(code);
                }
                String codeSystemName = nn.getAttribute("codeSystemName");
                if (!TextUtils.isEmpty(codeSystemName)) {
                    // Names other than the two ICD names leave the standard as it was, while the
                    // code and code system may already have been overwritten above.
                    if (codeSystemName.toLowerCase().equalsIgnoreCase("ICD-9-CM")) {
                        condition.setStandard(Api.Standard.icd9);
                        ConditionsProcedures cp = new ConditionsProcedures(code);
                        cp.setStandard("icd-9-cm");
                        if (!conditionsProceduresList.contains(cp)) {
                            conditionsProceduresList.add(cp);
                        }
                    } else if (codeSystemName.toLowerCase().equalsIgnoreCase("ICD-10-CM")) {
                        condition.setStandard(Api.Standard.icd10);
                        ConditionsProcedures cp = new ConditionsProcedures(code);
                        cp.setStandard("icd-10-cm");
                        if (!conditionsProceduresList.contains(cp)) {
                            conditionsProceduresList.add(cp);
                        }
                    }
                }

            }
        } catch (Exception ex) {
            Log.d(TAG, "getXmlConditionData e="+ex.getMessage());
        }
    }

    /**
     * Enriches an immunization from its indexed substanceAdministration: performer and author give
     * provider and facility names, the product code gives the code and possibly the cvx standard,
     * and effectiveTime gives the serviced date. Exceptions are only logged.
     */
    private void getXmlImmunizationData(HashMap<String, Element> lookups, XPath xpath, VaImmunization imm, String key) {
        try {
            Element sa = lookups.get(key);
            NpiProvider provider = getProviderNpi(xpath, sa);
            if (provider != null)
                imm.setProviderNpi(provider.getNpiCode());
            provider = getFacilityNpi(xpath, sa);
            if (provider != null)
                imm.setFacilityNpi(provider.getNpiCode());
            // When the performer name has given parts and a family part, the joined name replaces
            // the provider NPI set above. Example: given "A" and "B", family "C" and no suffix
            // build "A B C ", which trims to "A B C".
            NodeList contributors = nodes(sa, xpath, "performer/assignedEntity/assignedPerson/name/given");
            Element ee = null;
            Element ee2 = null;
            if (contributors != null && contributors.getLength() > 0) {
                ee = element(sa, xpath, "performer/assignedEntity/assignedPerson/name/family");
                if (ee != null) {
                    ee2 = element(sa, xpath, "performer/assignedEntity/assignedPerson/name/suffix");
                    StringBuffer sb = new StringBuffer();
                    for (int i=0; i < contributors.getLength(); i++) {
                        Element nee = (Element) contributors.item(i);
                        sb.append(nee.getTextContent()).append(" ");
                    }
                    sb.append(ee.getTextContent());
                    sb.append(" ");
                    if (ee2 != null) {
                        sb.append(ee2.getTextContent());
                    }
                    if (!TextUtils.isEmpty(sb)) {
                        NpiProvider npiProvider = new NpiProvider();
                        npiProvider.setLegalBusinessName(sb.toString().trim());
                        npiProvider.setNpiCode(sb.toString().trim());
                        npiCodesRequiringLookup.add(npiProvider);
                        imm.setProviderNpi(sb.toString().trim());
                    }
                }
            }

            ee = element(sa, xpath, "performer/assignedEntity/assignedPerson/name");

            ee = element(sa, xpath, "consumable/manufacturedProduct/manufacturedMaterial/code");
            if (ee != null) {
                String codeSystem = ee.getAttribute("codeSystem");
                if (!TextUtils.isEmpty(codeSystem)) {
                    imm.setCodeSystem(codeSystem);
                }
                String code = ee.getAttribute("code");
                if (!TextUtils.isEmpty(code)) {
                    imm.setCode(code);
                }
                String codeSystemName = ee.getAttribute("codeSystemName");
                if (!TextUtils.isEmpty(codeSystemName)) {
                    // Any code system name containing "cvx", ignoring case, selects the cvx
                    // standard; otherwise the text standard from the table row stays.
                    if (codeSystemName.toLowerCase().indexOf("cvx") != -1) {
                        imm.setStandard(Api.Standard.cvx);
                    }
                }
                // Queued under the immunization's current standard name; code is the empty string
                // when the attribute is missing.
                ConditionsProcedures cp = new ConditionsProcedures(code);
                cp.setStandard(imm.getStandard().name());
                if (!conditionsProceduresList.contains(cp)) {
                    conditionsProceduresList.add(cp);
                }

            }

            ee = element(sa, xpath, "effectiveTime");
            if (ee != null) {
                String effectiveTime = ee.getAttribute("value");
                if (effectiveTime != null) {
                    DateTime dt = null;
                    // Only the first eight characters are parsed: "20190415103000" gives
                    // "20190415" and then "2019-04-15". Shorter values or parse failures keep the
                    // 1930-01-01 default period.
                    if (effectiveTime.length() > 7) {
                        try {
                            String dateString = effectiveTime.substring(0, 8);
                            dt = DateTime.parse(dateString, noHypenFormat);
                            String dateStr = format.print(dt);
                            ServicedPeriod servicedPeriod = new ServicedPeriod();
                            servicedPeriod.start = dateStr;
                            servicedPeriod.end = dateStr;
                            imm.setServicedPeriod(servicedPeriod);
                        } catch (Exception etExcept) {

                        }
                    }

                }
            }

        } catch (Exception ex) {
            Log.d(TAG, "getXmlImmunizationData e="+ex.getMessage());
        }
    }

    /**
     * Sets the provider and facility NPI names from the indexed element through getProviderNpi and
     * getFacilityNpi, each of which also queues what it finds for lookup.
     */
    private void getXmlAllergyData(HashMap<String, Element> lookups, XPath xpath, VaAllergy allergy, String key) {
        try {
            Element sa = lookups.get(key);
            NpiProvider provider = getProviderNpi(xpath, sa);
            if (provider != null)
                allergy.setProviderNpi(provider.getNpiCode());
            provider = getFacilityNpi(xpath, sa);
            if (provider != null)
                allergy.setFacilityNpi(provider.getNpiCode());

        } catch (Exception ex) {
            Log.d(TAG, "getXmlImmunizationData e="+ex.getMessage());
        }
    }

    /**
     * Follows author, then assignedAuthor/representedOrganization, then name; any missing step
     * returns null. The trimmed organization name becomes business name and NPI code, the telecom
     * value becomes the phone, null without a telecom, and the entry is queued in
     * npiCodesRequiringLookup.
     */
    private NpiProvider getFacilityNpi(XPath xpath, Element sa) throws Exception {
        NpiProvider provider = null;
        Element ee = element(sa, xpath, "author");
        if (ee != null) {
            ee = element(ee, xpath, "assignedAuthor/representedOrganization");
            if (ee != null) {
                Element organization = ee;
                ee = element(organization, xpath, "name");
                if (ee != null)
                {
                    String text = ee.getTextContent();
                    if (text != null) {
                        text = text.trim();
                        provider = new NpiProvider();
                        provider.setLegalBusinessName(text);
                        provider.setLastName("");
                        provider.setNpiCode(text);
                        ee = element(organization, xpath, "telecom");
                        String phone = null;
                        if (ee != null) {
                            phone = ee.getAttribute("value");
                        }
                        provider.setPhone(phone);
                        npiCodesRequiringLookup.add(provider);
                    }
                }
            }
        }

        return provider;
    }

    /**
     * Returns null unless sa has a performer child and the name query on sa finds an element. The
     * trimmed name text becomes first name and NPI code, the phone comes from a telecom query
     * beneath the name element, and the entry is queued for lookup.
     */
    private NpiProvider getProviderNpi(XPath xpath, Element sa) throws Exception {
        NpiProvider provider = null;
        Element ee = element(sa, xpath, "performer");
        if (ee != null) {
            ee = element(sa, xpath, "assignedEntity/assignedPerson/name");
            if (ee != null)
            {
                String text = ee.getTextContent();
                if (text != null) {
                    ee = element(ee, xpath, "assignedEntity/telecom");
                    String phone = null;
                    if (ee != null) {
                        phone = ee.getAttribute("value");
                    }

                    text = text.trim();
                    provider = new NpiProvider();
                    provider.setLegalFirstName(text);
                    provider.setLastName("");
                    provider.setNpiCode(text);
                    provider.setPhone(phone);
                    npiCodesRequiringLookup.add(provider);
                }

            }
        }

        return provider;
    }

    /**
     * Searches custodian elements in document order and returns the text of the first name element
     * found beneath one; returns null when no custodian has a name.
     */
    String parseForDisplayName(Element root) {
        NodeList nodes = root.getElementsByTagName("custodian");
        NodeList nl;
        for (int i=0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                Element e = (Element) node;
                nl = e.getElementsByTagName("name");
                if (nl.getLength() > 0) {
                    return nl.item(0).getFirstChild().getNodeValue();
                }
            }
        }

        return null;
    }

    /**
     * Fills a VaUserInfo from recordTarget/patientRole/patient: the family name, every given name
     * in document order, and the birth date reformatted from yyyyMMdd, so "19500102" becomes
     * "1950-01-02". Any exception, such as an unparseable birthTime, skips setUserInfo, so none of
     * the names read here are kept.
     */
    void parseUserInfo(Element root, XPath xpath) {
        try {
            Element document = element(root, xpath, "//ClinicalDocument");
            Element patient = element(document, xpath, "recordTarget/patientRole/patient");
            VaUserInfo userInfo = new VaUserInfo();
            Element family = element(patient, xpath, "name/family");
            if (family != null) {
                userInfo.getPatient().getName().setFamily(family.getTextContent());
            }
            NodeList nodes = nodes(patient, xpath, "name/given");

            for (int i=0; i < nodes.getLength(); i++) {
                String given = ((Element) nodes.item(i)).getTextContent();
                userInfo.getPatient().getName().getGiven().add(given);
            }

            Element birthTime = element(document, xpath, "recordTarget/patientRole/patient/birthTime");
            if (birthTime != null) {
                String birthDate = birthTime.getAttribute("value");
                DateTime d = DateTime.parse(birthDate, formatNoHypens);
                birthDate = format.print(d);
                userInfo.getPatient().setBirthTime(birthDate);
            }
            dataWrapper.setUserInfo(userInfo);
        } catch (Exception ex) {
            Log.w(TAG,"ex=" + ex.getMessage());
        }
    }

    /**
     * Each table row becomes a VaAllergy: plain-text cells may give a date, list cells may give a
     * reaction, and content cells give the substance, event type and facility. Only rows with a
     * substance name are kept, and exceptions are only logged.
     */
    void parseForAllergies(Element root, XPath xpath) {
        try {
            Element section = element(root, xpath, "//ClinicalDocument/component/structuredBody/component/section/templateId[@root = \"2.16.840.1.113883.10.20.22.2.6.1\" or @root = \"2.16.840.1.113883.10.20.22.2.6\"]");
            section = (Element) section.getParentNode();
            NodeList entry = nodes(section, xpath, "entry");
            HashMap<String, Element> lookups = new HashMap<>();
            for (int i=0; i < entry.getLength(); i++) {
                Element n = (Element) entry.item(i);
                Element nn = element(n, xpath, "act/entryRelationship/observation/value/originalText/reference");
                if (nn != null) {
                    String ref = nn.getAttribute("value");
                    // Five parent steps climb from reference through originalText, value,
                    // observation and entryRelationship to the act element.
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    String allergyLookup = ref.substring(1);
                    nn = (Element) nn.getParentNode();
                    lookups.put(allergyLookup, nn);
                }
            }

            Element tableElement = (Element) section.getElementsByTagName("tbody").item(0);
            NodeList rows = tableElement.getElementsByTagName("tr");
            for (int rowNum = 0; rowNum < rows.getLength(); rowNum++)
            {
                Element cell = (Element) rows.item(rowNum);
                VaAllergy allergy = new VaAllergy();
                allergy.setType(Api.ModelType.VA);
                allergy.setSource(Api.ModelType.VA.name());
                BillablePeriod billablePeriod = new BillablePeriod();
                // 1930-01-01 is the period kept when the row has no parseable date cell.
                billablePeriod.start = "1930-01-01";
                billablePeriod.end = "1930-01-01";
                allergy.setBillablePeriod(billablePeriod);
                NodeList cells = cell.getElementsByTagName("td");
                boolean one = false;
                boolean stop = false;
                for (int j=0; j <cells.getLength() && !stop; j++)
                {
                    cell = (Element) cells.item(j);
                    NodeList cellNodes = cell.getElementsByTagName("content");
                    // Cells without content elements are treated as possible date cells.
                    if (cellNodes == null || cellNodes.getLength() == 0) {
                        // look for the date field here
                        String heading = cell.getTextContent();
                        if (!TextUtils.isEmpty(heading)) {
                            String [] pieces = heading.split(" ");
                            // Exactly three space-separated pieces are required: "Jan 02, 2018"
                            // gives 2018-01-02, while other text keeps the default period.
                            if (pieces != null && pieces.length == 3) {
                                try {
                                    DateTime d = htmlFormat.parseDateTime(heading);
                                    if (d != null) {
                                        String allergyDate = format.print(d);
                                        BillablePeriod period = new BillablePeriod();
                                        period.end = allergyDate;
                                        period.start = allergyDate;
                                        allergy.setBillablePeriod(period);
                                    }
                                } catch (Exception ex) {

                                }
                            }

                        }

                    } else {
                        // see if there is a list in this cell
                        NodeList lst = cell.getElementsByTagName("list");
                        // A cell holding a list is read only for a reaction, taken from the cell's
                        // first content element when its ID starts with "andreaction".
                        if (lst != null && lst.getLength() > 0) {
                            // look for "item" elements
                            Element li = (Element) lst.item(0);
                            NodeList items = li.getElementsByTagName("item");
                            if (items != null && items.getLength() > 0) {
                                for (int k=0; k < items.getLength(); k++) {
                                    Element item = (Element) items.item(k);
                                    item.getElementsByTagName("content");
                                    if (cellNodes != null && cellNodes.getLength() > 0) {
                                        Element valueNode = (Element) cellNodes.item(0);
                                        if (valueNode != null) {
                                            String value = valueNode.getAttribute("ID");
                                            if (!TextUtils.isEmpty(value) && value.toLowerCase().indexOf("andreaction") == 0) {
                                                String val = valueNode.getTextContent();
                                                if (!TextUtils.isEmpty(val)) {
                                                    allergy.setReaction(val.trim());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                            }

                        } else {
                            for (int currNodeIndex = 0; currNodeIndex < cellNodes.getLength() && !stop; currNodeIndex++) {
                                Element node = (Element) cellNodes.item(currNodeIndex);
                                String value = node.getAttribute("ID");
                                String theval = value.toLowerCase();
                                if (theval.indexOf("andallergy") == 0) {
                                    String val = node.getTextContent();
                                    if (!TextUtils.isEmpty(val)) {
                                        one = true;
                                        allergy.setCode(val);
                                        allergy.setSubstanceOrDrug(val);
                                        allergy.setStandard(Api.Standard.text);
                                        // The hash is assigned only when an allergy name is found,
                                        // so a row without a substance never gets one.
                                        allergy.setHash(UUID.randomUUID().toString());
                                        ConditionsProcedures cp = new ConditionsProcedures(val);
                                        cp.setStandard("text");
                                        if (!conditionsProceduresList.contains(cp)) {
                                            conditionsProceduresList.add(cp);
                                        }
                                    } else {
                                        // An empty allergy name discards the row and ends scanning
                                        // of its remaining cells.
                                        stop = true;
                                        one = false;
                                        break;
                                    }
                                } // end if

                                if (theval.indexOf("andeventtype") == 0) {
                                    String val = node.getTextContent();
                                    if (!TextUtils.isEmpty(val)) {
                                        allergy.setEvent(val);
                                    }
                                }  // end if

                                if (theval.indexOf("andsource") == 0) {
                                    String val = node.getTextContent();
                                    if (!TextUtils.isEmpty(val.trim())) {
                                        NpiProvider npiProvider = new NpiProvider();
                                        npiProvider.setLegalBusinessName(val.trim());
                                        npiProvider.setNpiCode(val.trim());
                                        // The trimmed source text is queued for lookup and stored
                                        // as the facility NPI.
                                        npiCodesRequiringLookup.add(npiProvider);
                                        allergy.setFacilityNpi(val.trim());
                                    }
                                }  // end if
                            }
                        }

                    } // end if

                }  // end for
                // Only rows with a non-empty substance name are kept.
                if (one) {
                    dataWrapper.getRecords().getAllergies().add(allergy);
                }
            }  // end for
        } catch (Exception ex) {
            Log.w(TAG,"ex=" + ex.getMessage());
        }
    }

    /**
     * Each table row with an immunization name becomes a VaImmunization; everything beyond the
     * name comes from the coded entry through getXmlImmunizationData. Exceptions are only logged.
     */
    void parseForImmunizations(Element root, XPath xpath) {
        try {
            Element section = element(root, xpath, "//ClinicalDocument/component/structuredBody/component/section/templateId[@root = \"2.16.840.1.113883.10.20.22.2.2.1\" or @root = \"2.16.840.1.113883.10.20.22.2.2\"]");
            section = (Element) section.getParentNode();
            NodeList entry = nodes(section, xpath, "entry");
            HashMap<String, Element> lookups = new HashMap<>();
            for (int i=0; i < entry.getLength(); i++) {
                Element n = (Element) entry.item(i);
                Element nn = element(n, xpath, "substanceAdministration/consumable/manufacturedProduct/manufacturedMaterial/code/originalText/reference");
                if (nn != null) {
                    String ref = nn.getAttribute("value");
                    // Six parent steps climb from reference through originalText, code,
                    // manufacturedMaterial, manufacturedProduct and consumable to
                    // substanceAdministration.
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    nn = (Element) nn.getParentNode();
                    String referenceId = ref.substring(1);
                    lookups.put(referenceId, nn);
                }
            }

            Element tableElement = (Element) section.getElementsByTagName("tbody").item(0);
            NodeList rows = tableElement.getElementsByTagName("tr");
            DateTime administeredFirst;
            for (int rowNum = 0; rowNum < rows.getLength(); rowNum++)
            {
                Element cell = (Element) rows.item(rowNum);
                VaImmunization immunization = new VaImmunization();
                immunization.setType(Api.ModelType.VA);
                immunization.setSource(Api.ModelType.VA.name());
                ServicedPeriod servicedPeriod = new ServicedPeriod();
                // 1930-01-01 is the serviced period kept when the entry gives no usable
                // effectiveTime.
                servicedPeriod.start = "1930-01-01";
                servicedPeriod.end = "1930-01-01";
                immunization.setServicedPeriod(servicedPeriod);
                NodeList cells = cell.getElementsByTagName("td");
                administeredFirst = new DateTime("1930-01-01");
                boolean one = false;
                boolean stop = false;
                for (int j=0; j <cells.getLength() && !stop; j++) {
                    cell = (Element) cells.item(j);
                    NodeList cellNodes = cell.getElementsByTagName("content");

                    for (int currNodeIndex = 0; currNodeIndex < cellNodes.getLength() && !stop; currNodeIndex++) {
                        Element node = (Element) cellNodes.item(currNodeIndex);
                        String value = node.getAttribute("ID");
                        String theval = value.toLowerCase();
                        // Only content IDs starting with "indimmunization" are read from the
                        // table.
                        if (theval.indexOf("indimmunization") == 0) {
                            String val = node.getTextContent();
                            if (!TextUtils.isEmpty(val)) {
                                one = true;
                                immunization.setName(val);
                                immunization.setCode(val);
                                immunization.setStandard(Api.Standard.text);
                                getXmlImmunizationData(lookups, xpath, immunization, value);
                            } else {
                                // An empty immunization name discards the row.
                                stop = true;
                                one = false;
                                break;
                            }
                        }  // end if

                    }  // end for
                }  // end for
                if (one) {
                    dataWrapper.getRecords().getImmunizations().add(immunization);
                }
            }  // end for
        } catch (Exception ex) {
            Log.w(TAG,"ex=" + ex.getMessage());
        }
    }

    /**
     * Merges stored medications with newList. Keys of source, type, code, standard and serviced
     * date are built from newList before the loop, so clones appended later do not shift the key
     * indexes used to locate matches.
     */
    public void updateMedicationAnnotations(List<Medication> existingList, List<Medication> newList) {
        List<BaseMedication> newRecordMedications = new ArrayList<>();

        for (Medication medication : newList) {
            newRecordMedications.add(new BaseMedication(medication.getSource(),
                    medication.getType(), medication.getCode(), medication.getStandard(), medication.getServicedDate()));
        }

        List<Medication> toBeRemoved = new ArrayList<>();
        for (Medication existingMedication : existingList) {
            BaseMedication baseMedication = new BaseMedication(existingMedication.getSource(), existingMedication.getType(),
                    existingMedication.getCode(), existingMedication.getStandard(), existingMedication.getServicedDate());
            boolean existingMedicationInNewRecords = newRecordMedications.contains(baseMedication);
            // Self-entered records, matched ignoring case, are carried over as Gson clones, even
            // when they also match a new record.
            if (existingMedication.getSource().equalsIgnoreCase("SelfEntered")) {
                newList.add(existingMedication.clone(api.getGson()));
            } else if (existingMedicationInNewRecords) {
                // Example: stored [SelfEntered A, VA B, VA C] and new [B'] matching B give new [B'
                // with B's annotations, clone of A] and stored [A, B].
                newList.get(newRecordMedications.indexOf(baseMedication)).copyAnnotatedFieldsOnlyFrom(existingMedication);
            } else {
                toBeRemoved.add(existingMedication);
            }
        }

        if (toBeRemoved.size() > 0) {
            // Unmatched stored records are removed from existingList itself, which parse then uses
            // as the new annotated set.
            existingList.removeAll(toBeRemoved);
        }
    }

    /**
     * Same merge as updateMedicationAnnotations, except the key built for each condition uses its
     * billable period where medications use the serviced date.
     */
    public void updateConditionAnnotations(List<Condition> existingList, List<Condition> newList) {
        List<BaseCondition> newRecordConditions = new ArrayList<>();

        for (Condition condition : newList) {
            newRecordConditions.add(new BaseCondition(condition.getSource(),
                    condition.getType(), condition.getCode(), condition.getStandard(), condition.getBillablePeriod()));
        }

        List<Condition> toBeRemoved = new ArrayList<>();
        for (Condition existingCondition : existingList) {
            BaseCondition baseCondition = new BaseCondition(existingCondition.getSource(), existingCondition.getType(),
                    existingCondition.getCode(), existingCondition.getStandard(), existingCondition.getBillablePeriod());
            boolean existingConditionInNewRecords = newRecordConditions.contains(baseCondition);
            if (existingCondition.getSource().equalsIgnoreCase("SelfEntered")) {
                newList.add(existingCondition.clone(api.getGson()));
            } else if (existingConditionInNewRecords) {
                newList.get(newRecordConditions.indexOf(baseCondition)).copyAnnotatedFieldsOnlyFrom(existingCondition);
            } else {
                toBeRemoved.add(existingCondition);
            }
        }

        if (toBeRemoved.size() > 0) {
            existingList.removeAll(toBeRemoved);
        }
    }

    /**
     * Matches by VaAllergy equality directly; clones appended during the loop are seen by later
     * contains and indexOf calls in the same loop.
     */
    public void updateAllergyAnnotations(List<VaAllergy> existingList, List<VaAllergy> newList) {
        List<VaAllergy> toBeRemoved = new ArrayList<>();
        for (VaAllergy existingAllergy : existingList) {
            boolean existingAllergyInNewRecords = newList.contains(existingAllergy);
            if (existingAllergy.getSource().equalsIgnoreCase("SelfEntered")) {
                newList.add(existingAllergy.clone(api.getGson()));
            } else if (existingAllergyInNewRecords) {
                newList.get(newList.indexOf(existingAllergy)).copyAnnotatedFieldsOnlyFrom(existingAllergy);
            } else {
                toBeRemoved.add(existingAllergy);
            }
        }

        if (toBeRemoved.size() > 0) {
            existingList.removeAll(toBeRemoved);
        }
    }

    /**
     * Same merge as updateAllergyAnnotations, matching by VaImmunization equality.
     */
    public void updateImmunizationAnnotations(List<VaImmunization> existingList, List<VaImmunization> newList) {
        List<VaImmunization> toBeRemoved = new ArrayList<>();
        for (VaImmunization existingImmunization : existingList) {
            boolean existingImmunizationInNewRecords = newList.contains(existingImmunization);
            if (existingImmunization.getSource().equalsIgnoreCase("SelfEntered")) {
                newList.add(existingImmunization.clone(api.getGson()));
            } else if (existingImmunizationInNewRecords) {
                newList.get(newList.indexOf(existingImmunization)).copyAnnotatedFieldsOnlyFrom(existingImmunization);
            } else {
                toBeRemoved.add(existingImmunization);
            }
        }

        if (toBeRemoved.size() > 0) {
            existingList.removeAll(toBeRemoved);
        }
    }

    // return the first element value for the given expression
    Element element(Element root, XPath xpath, String expression) throws Exception {
        // XPathConstants.NODE yields the first match in document order, or null when nothing
        // matches, which callers test before use.
        XPathExpression query = xpath.compile(expression);
        return (Element)query.evaluate(root, XPathConstants.NODE);
    }

    NodeList nodes(Element root, XPath xpath, String expression) throws Exception {
        // Yields every match; a list of length zero when nothing matches, so loops over it simply
        // do nothing.
        XPathExpression query = xpath.compile(expression);
        return (NodeList)query.evaluate(root, XPathConstants.NODESET);
    }

    // dump contents of each node
    void dumpNodes(NodeList nodes) {
        // Logs the text of every attribute of every node at warning level under the tag
        // "attribute".
        for(int i=0, length = nodes.getLength(); i<length; i++) {
            NamedNodeMap attributes = nodes.item(i).getAttributes();
            for(int j=0, length2 = attributes.getLength(); j<length2; j++) {
                Log.w("attribute", attributes.item(j).getTextContent());
            }
        }
    }

    public String getDisplayName() {
        // Null until a parse reaches parseForDisplayName, or when the document has no custodian
        // name.
        return displayName;
    }
}
