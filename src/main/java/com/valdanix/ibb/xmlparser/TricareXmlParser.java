/*
 * Turns a TRICARE clinical XML document into the app's medication, condition, allergy,
 * immunization, user-info and provider records, and stores them through the Api's data manager.
 * parse first loads the stored wrapper and builds a DOM. It then runs the five section parsers in
 * a fixed order. Each one fills the shared dataWrapper and appends codes to
 * conditionsProceduresList and names to npiCodesRequiringLookup, and each catches its own
 * exceptions, so one broken section leaves the others intact. Afterwards, annotations from the
 * stored records are carried onto matching new records, codes and providers are sent on, and the
 * result is stored; any exception in parse puts the stored wrapper back before rethrowing.
 */
package com.valdanix.ibb.xmlparser;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valdanix.android.hxservices.public_models.CareService;
import com.valdanix.ibb.HMContext;
import com.valdanix.ibb.api.Api;
import com.valdanix.ibb.api.models.DrugListWrapper;
import com.valdanix.ibb.api.models.eob.BillablePeriod;
import com.valdanix.ibb.api.models.eob.ServicedPeriod;
import com.valdanix.ibb.api.models.tricare.TricareDataWrapper;
import com.valdanix.ibb.database.NpiProvider;
import com.valdanix.ibb.models.BaseCondition;
import com.valdanix.ibb.models.BaseMedication;
import com.valdanix.ibb.models.Condition;
import com.valdanix.ibb.models.ConditionsProcedures;
import com.valdanix.ibb.models.DrugLookup;
import com.valdanix.ibb.models.Medication;
import com.valdanix.ibb.models.Provider;
import com.valdanix.ibb.models.TricareAllergy;
import com.valdanix.ibb.models.TricareCondition;
import com.valdanix.ibb.models.TricareImmunization;
import com.valdanix.ibb.models.TricareMedication;
import com.valdanix.ibb.models.TricareUserInfo;
import com.valdanix.ibb.refresh.TricareHelper;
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
 * One instance carries a parse's state in its fields. The lists below are created once with the
 * object and parse never clears them, so calling parse twice on the same instance accumulates
 * names, codes and providers from both runs.
 */
public class TricareXmlParser {
    private static final String TAG = "TricareXmlParser";
    String xml;
    /**
     * Set by parse from the first custodian name and returned by getDisplayName; null before parse
     * reaches that step or when no custodian has a name.
     */
    String displayName;
    /**
     * Output pattern for every stored date: CDA stamps are cut to their first eight characters,
     * read as yyyyMMdd and printed as yyyy-MM-dd.
     */
    private DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd");
    /**
     * Used only on values already cut to eight characters, because Joda's parse fails unless the
     * pattern consumes the whole input.
     */
    private DateTimeFormatter noHypenFormat = DateTimeFormat.forPattern("yyyyMMdd");
    /**
     * Same pattern as noHypenFormat; parseUserInfo applies it to the full birthTime value without
     * cutting it first.
     */
    private DateTimeFormatter formatNoHypens = DateTimeFormat.forPattern("yyyyMMdd");
    /**
     * Gets every facility or person name queued by any section, duplicates included; parse turns
     * them into Provider records and also passes the whole list to addNpiProviders.
     */
    private List<NpiProvider> npiCodesRequiringLookup = new ArrayList<>();
    /**
     * Filled in parse from npiCodesRequiringLookup and kept free of duplicates by Provider
     * equality, then set as the records' providers.
     */
    private ArrayList<Provider> providers = new ArrayList<>();
    private Api api;
    /**
     * When true, parse does not merge annotations into the new lists and does not run
     * deduplication.
     */
    private boolean upgrading=false;
    /**
     * Optional; null with the one-argument constructor, and every progress update checks for null
     * first.
     */
    private TricareHelper.Listener listener;
    /**
     * Codes gathered by the condition and immunization parsers for the conditions API; every add
     * is guarded by contains, so duplicates by ConditionsProcedures equality are kept out.
     */
    private List<ConditionsProcedures> conditionsProceduresList = new ArrayList<>();
    private List<NpiProvider> npiProviders = new ArrayList<>();
    private XmlData xmlData;
    /**
     * The wrapper built in this run; every section parser appends to its records.
     */
    private TricareDataWrapper dataWrapper;
    /**
     * Read at the start of parse. It is put back into the data manager on any failure, and its
     * annotated records are merged with, and then attached to, the new data.
     */
    private TricareDataWrapper existingDataWrapper;
    private XmlPullParserFactory xmlFactoryObject;
    private XmlPullParser myParser;

    /**
     * With no listener, parse reports no progress.
     */
    public TricareXmlParser(Api api) {
        this.api = api;
    }

    public TricareXmlParser(Api api, TricareHelper.Listener listener) {
        this.api = api;
        this.listener = listener;
    }

    /**
     * Sets the flag on the instance and then parses; the flag stays set for any later two-argument
     * call on this object.
     */
    public void parse(File f, Supplier<Boolean> cancelled, boolean upgrading)throws Exception{
        this.upgrading = upgrading;
        parse(f,cancelled);
    }

    /**
     * Parses a Tricare CDA document, merges the existing annotations, looks up
     * conditions, procedures and providers and stores the result.
     */
    public void parse(File f, Supplier<Boolean> cancelled) throws Exception {
        // Read before anything else so that every failure path below, the catch included, has the
        // previous data to restore.
        existingDataWrapper = api.getDataManager().getTricareDataManager().getUnencryptedData(api.getAesEncrypter());
        CareService tricareServiceObj = api.getSourceIdCareServicesMap().get("TRICARE");
        try {
            InputStream inputStream = new FileInputStream(f);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // With these off, the builder resolves no external entities and loads no external
                // DTD. The three calls share one try, so if one is unsupported, the calls after it
                // are not made.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document doc = builder.parse(inputStream);
            // Merges adjacent text nodes, so parseForDisplayName, which reads only a name's first
            // child, gets the whole text and not a fragment.
            doc.getDocumentElement().normalize();
            // Each cancellation check throws into the catch below, which restores the stored data.
            // The checks sit between steps, so a step that has started runs to its end.
            if (cancelled.get()) throw new Exception("cancelled");
            xmlData = new XmlData();
            dataWrapper = new TricareDataWrapper();
            dataWrapper.xmlData = xmlData;
            if (cancelled.get()) throw new Exception("cancelled");
            Element rootElement = doc.getDocumentElement();
            // Unlike the section parsers, this call has no catch of its own, so an exception here
            // fails the whole parse.
            displayName = parseForDisplayName(rootElement);
            XPathFactory factory = XPathFactory.newInstance();
            XPath xpath = factory.newXPath();

            if (cancelled.get()) throw new Exception("cancelled");
            if(listener!=null){
                listener.updateProgress("Parsing immunizations...");
            }
            // Every section parser appends to the shared code and name lists, and the merges below
            // need all sections filled first.
            parseForImmunizations(rootElement,  xpath);
            if (cancelled.get()) throw new Exception("cancelled");
            parseUserInfo(rootElement, xpath);
            if (cancelled.get()) throw new Exception("cancelled");
            if(listener!=null){
                listener.updateProgress("Parsing medications...");
            }
            parseForMeds(rootElement, xpath);
            if (cancelled.get()) throw new Exception("cancelled");
            if(listener!=null){
                listener.updateProgress("Parsing allergies...");
            }
            parseForAllergies(rootElement, xpath);
            if (cancelled.get()) throw new Exception("cancelled");
            if(listener!=null){
                listener.updateProgress("Parsing conditions...");
            }
            parseForConditions(rootElement, xpath);
            if (cancelled.get()) throw new Exception("cancelled");
            // Copies user annotations from the stored records onto matching new records. It also
            // prunes the stored annotated lists of entries that no longer match, and clones
            // self-entered entries into the new lists.
            if(!upgrading) {
                updateMedicationAnnotations(
                        existingDataWrapper.getAnnotatedRecords().getMedications(),
                        dataWrapper.getRecords().getMedications());
                updateConditionAnnotations(
                        existingDataWrapper.getAnnotatedRecords().getConditions(),
                        dataWrapper.getRecords().getConditions());
                updateAllergyAnnotations(
                        existingDataWrapper.getAnnotatedRecords().getAllergies(),
                        dataWrapper.getRecords().getAllergies());
                updateImmunizationAnnotations(
                        existingDataWrapper.getAnnotatedRecords().getImmunizations(),
                        dataWrapper.getRecords().getImmunizations());
            }
            if (cancelled.get()) throw new Exception("cancelled");
            if (!upgrading) {
                // The pruned stored annotations become the new wrapper's annotated records.
                dataWrapper.setAnnotatedRecords(existingDataWrapper.getAnnotatedRecords());
            }
            if (cancelled.get()) throw new Exception("cancelled");
            // The lookups below need the network. If offline, the stored data is restored before
            // throwing, and the catch restores it again.
            if (!api.getNetworkUtils().isOnline()) {
                //restore the previous data
                api.getDataManager().getTricareDataManager().setDataWrapper(this.existingDataWrapper);
                throw new Exception("offline");
            }
            Type listType = new TypeToken<List<ConditionsProcedures>>(){}.getType();
            String conditionsProcedures = api.getGson().toJson(conditionsProceduresList, listType);
            // Sends every collected condition, procedure and immunization code to the conditions
            // API for the TRICARE service entry read at the start.
            api.getConditionsApi().getConditionsOrProceduresFor(tricareServiceObj,conditionsProceduresList);
            // Each queued name becomes one Provider, unless an equal Provider is already in the
            // list or the code is the literal "Unknown, Provider". Names queued by several
            // sections collapse into one here.
            for(NpiProvider npiProvider : npiCodesRequiringLookup){
                Provider provider = new Provider(npiProvider.getNpiCode());
                if(!providers.contains(provider) && !npiProvider.getNpiCode().equals("Unknown, Provider")){
                    provider.setType(Api.ModelType.TRICARE);
                    provider.setSource(Api.ModelType.TRICARE.name());
                    providers.add(provider);
                }
            }
            dataWrapper.getRecords().setProviders(providers);
            // Runs even on upgrade runs, unlike the other four merges.
            updateProviderAnnotations(existingDataWrapper.getAnnotatedRecords().getProviders(),
                    dataWrapper.getRecords().getProviders());
            // The download date is saved before the second online check, so it stays recorded even
            // if that check then throws.
            api.getSharedPreferencesUtils().saveTricareLastDownloadedDate(DateTime.now());
            // The new wrapper becomes current here; the online check that follows can still swap
            // the stored one back.
            api.getDataManager().getTricareDataManager().setDataWrapper(dataWrapper);
            if (!api.getNetworkUtils().isOnline()) {
                //restore the previous data
                api.getDataManager().getTricareDataManager().setDataWrapper(this.existingDataWrapper);
                throw new Exception("offline");
            }

            if (!upgrading) {
                api.getDrugApi().deduplicateMedications();
                api.getConditionsApi().deduplicateConditions();
            }

            api.saveTricareRecordCount();
            // Reattaches the stored annotated records to the current wrapper. On normal runs this
            // is the same pruned list set earlier; on upgrade runs it is the only place they carry
            // over, unpruned.
            if(existingDataWrapper!=null) {
                api.getDataManager().getTricareDataManager().getDataWrapper().setAnnotatedRecords(existingDataWrapper.getAnnotatedRecords());
            }
            if(listener!=null){
                listener.updateProgress("Securely storing your Tricare medical record...");
            }
            // Persists the current wrapper using the AES encrypter.
            api.getDataManager().getTricareDataManager().store(api.getAesEncrypter());
            // The full queued name list, duplicates included, goes here, not the deduplicated
            // providers list.
            api.addNpiProviders(npiCodesRequiringLookup);
            api.getSharedPreferencesUtils().removeVirusNotificationDate();
        }catch (Exception e){
            // Any failure, including cancellation and the offline checks, puts the stored wrapper
            // back and rethrows to the caller.
            api.getDataManager().getTricareDataManager().setDataWrapper(this.existingDataWrapper);
            throw e;
        }
    }

    /**
     * For each old provider, an equal one in newList receives the old annotated fields, and old
     * providers with no match are removed from oldList. Matching uses equality and indexOf, so
     * only the first equal new entry is updated. Unlike the other merge methods, newList never
     * grows here.
     */
    public void updateProviderAnnotations(List<Provider> oldList, List<Provider> newList) {
        List<Provider> toBeRemoved = new ArrayList<>();
        for (Provider e : oldList) {
            if (newList.contains(e)) {
                newList.get(newList.indexOf(e)).copyAnnotatedFieldsOnlyFrom(e);
            } else {
                toBeRemoved.add(e);
            }
        }
        // Removal waits until the loop ends, because removing from oldList while iterating over it
        // would throw ConcurrentModificationException.
        if (toBeRemoved.size() > 0) {
            oldList.removeAll(toBeRemoved);
        }
    }

    /**
     * Builds one TricareMedication per narrative table row that has a medication column, fills it
     * from the coded entry that the column references, then sends all medications to the drug
     * lookup. Any exception is logged and ends only this section; medications added before it stay
     * in the records.
     */
    private void parseForMeds(Element rootElement, XPath xpath) {
        try {
            // Finds the section by its templateId child; the first matching templateId in document
            // order is used.
            Element medsElement = element(rootElement, xpath,
                    "//ClinicalDocument/component/structuredBody/component/section/templateId[@root = \"2.16.840.1.113883.3.88.11.83.112\" or @root = \"2.16.840.1.113883.10.20.1.8\" or @root=\"1.3.6.1.4.1.19376.1.5.3.1.3.19\"]");
            // With no matching templateId, the section ends with no medications and no drug
            // lookup.
            if(medsElement==null || medsElement.getParentNode()==null){
                Log.d(TAG, "no meds passing");
                return;
            }
            // templateId sits directly under the section, so its parent holds the narrative table
            // and the entries.
            Element medsSection = (Element)medsElement.getParentNode();
            // Only a table with exactly this ID is read; if there is none, table is null and the
            // section ends in the catch.
            Element table = element(medsSection, xpath, "text/table[@ID =\"medicationNarrative\"]");
            NodeList medicationEntries = nodes(medsSection, xpath, "entry");
            //maps the narrative reference ids to their entry elements
            HashMap<String, Element> entryMap = new HashMap<>();
            // Entries are mapped first so that each table row can find its coded data by column
            // ID.
            for (int i = 0; i < medicationEntries.getLength(); i++) {
                Element entry = (Element) medicationEntries.item(i);
                Element ref = element(entry, xpath, "substanceAdministration/consumable/manufacturedProduct/manufacturedMaterial/code/originalText/reference");
                String refStr = ref.getAttribute("value");
                // Drops the reference's first character, for example "#med1" becomes "med1", so
                // the key can match a column's ID attribute.
                refStr = refStr.substring(1);
                // Six parent steps (originalText, code, manufacturedMaterial, manufacturedProduct,
                // consumable, substanceAdministration) give the substanceAdministration element,
                // which getXmlMedicationData queries with relative paths.
                Element medicationNode = (Element) ((Element) ((Element) ref.getParentNode().getParentNode().getParentNode().getParentNode()).getParentNode()).getParentNode();
                entryMap.put(refStr, medicationNode);
            }
            //get table relevant data
            NodeList tableBodyList = table.getElementsByTagName("tbody");
            if (tableBodyList != null && tableBodyList.getLength() > 0) {
                // Only the first tbody is read.
                NodeList tableRows = nodes((Element)tableBodyList.item(0), xpath, "tr");
                for (int r = 0; r < tableRows.getLength(); r++) {
                    TricareMedication med = new TricareMedication();
                    med.setType(Api.ModelType.TRICARE);
                    med.setSource(Api.ModelType.TRICARE.name());
                    // This fixed default date stays when the entry has no supply time. Each row
                    // gets a new random hash, so the same medication gets a different hash in
                    // every run.
                    med.setServicedDate("1930-01-01");
                    med.setHash(UUID.randomUUID().toString());
                    med.setStandard(Api.Standard.text);
                    med.setCodeSystem("2.16.840.1.113883.6.69");
                    Element row = (Element) tableRows.item(r);
                    // Cells wrapped in content elements are preferred; plain td cells are used
                    // only when a row has none.
                    NodeList cols = nodes(row, xpath,"td/content");
                    if(cols==null || cols.getLength()==0){
                        cols = nodes(row,xpath,"td");
                    }
                    boolean hasMedication = false;
                    // Each cell goes through all four ID tests independently, so one cell can feed
                    // more than one field.
                    for (int c = 0; c < cols.getLength(); c++) {
                        Element col = (Element) cols.item(c);
                        col.getNodeName();
                        String nodeText = col.getTextContent();
                        String nodeName = col.getAttribute("ID");
                        String nodeNameLower = nodeName.toLowerCase();
                        // The ID is lowercased, and indexOf > 0 needs "medication" after the first
                        // character: "xmedication1" matches, but "medication1" does not.
                        if (nodeNameLower.indexOf("medication") > 0) {
                            hasMedication=true;
                            med.setName(nodeText);
                            med.setCode(nodeText);
                            // Looks up the coded entry by the column ID as written, not
                            // lowercased. It can overwrite facility and provider, and it sets the
                            // serviced date, in-use flag and code system.
                            getXmlMedicationData(entryMap,xpath,med,nodeName);
                        }
                        // Case-sensitive match. The source cell fills the facility only if the
                        // entry lookup or an earlier cell has not, so the order of cells in the
                        // row decides which value wins.
                        if(nodeName.indexOf("mndSource")!=-1){
                            if(med.getFacilityNpi()==null && !TextUtils.isEmpty(nodeText)) {
                                NpiProvider npi = new NpiProvider();
                                npi.setLegalBusinessName(nodeText);
                                npi.setLastName("");
                                npi.setNpiCode(nodeText);
                                med.setFacilityNpi(nodeText);
                                npiCodesRequiringLookup.add(npi);
                            }
                        }
                        if(nodeName.indexOf("mndQuantity")!=-1){
                            // Text that is not a plain number leaves 0.0: "30" gives 30.0, while
                            // "30 tabs" gives 0.0.
                            Double quantity = 0.00d;
                            try{
                                quantity = Double.parseDouble(nodeText);
                            }catch(Exception ex){

                            }
                            med.setQuantity(quantity);
                        }
                        // Same rule as the medication match: "sig" must appear after the first
                        // character of the lowercased ID.
                        if(nodeNameLower.indexOf("sig")>0){
                            med.setInstructions(nodeText);
                        }
                    }
                    if(hasMedication) {
                        dataWrapper.getRecords().getMedications().add(med);
                    }
                }
            }
            // Each medication becomes a DrugLookup with its code, hash, standard, type name, name,
            // in-use flag and serviced date. The code is still the row's medication text here.
            List<Medication> medications = dataWrapper.getRecords().getMedications();
            List<DrugLookup> drugs = new ArrayList<>();
            if(medications!=null && medications.size()>0){
                for(Medication m:medications){
                    DrugLookup drugLookup = new DrugLookup(
                            m.getCode(),m.getHash(),
                            m.getStandard(),
                            m.getType().name(),
                            m.getName(),
                            m.getInUse(),
                            m.getServicedDate());
                    drugs.add(drugLookup);
                }
                DrugListWrapper drugsWrapper = api.getDrugApi().getDrugsWrapperFor(drugs);
                // On an API error, the stored wrapper is placed in the data manager and the drug
                // list is not saved; nothing is thrown, so parse carries on.
                if(drugsWrapper.apiError!=null){
                    Log.d(TAG, "drugsWrapper size="+drugsWrapper.drugs.size());
                    api.getDataManager().getTricareDataManager().setDataWrapper(this.existingDataWrapper);

                }else{
                    api.getDrugApi().saveDrugList(drugsWrapper.drugs);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception e=" + e.getMessage());
        }
    }

    /**
     * Builds one TricareCondition per problem-summary row that has a problem-name column, fills it
     * from its coded entry, and queues its codes and names for lookup. Exceptions are logged and
     * end only this section.
     */
    private void parseForConditions(Element rootElement, XPath xpath) {
        try {
            Element conditionsElement = element(rootElement, xpath,
                    "//ClinicalDocument/component/structuredBody/component/section/templateId[@root = \"2.16.840.1.113883.3.88.11.83.103\" or @root = \"2.16.840.1.113883.10.20.1.11\" or @root=\"1.3.6.1.4.1.19376.1.5.3.1.3.6\"]");
            if(conditionsElement==null || conditionsElement.getParentNode()==null){
                Log.d(TAG, "no meds passing");
                return;
            }
            Element conditionsSection = (Element)conditionsElement.getParentNode();
            CareService tricareServiceObj = api.getSourceIdCareServicesMap().get("TRICARE");
            NodeList entries = nodes(conditionsSection, xpath, "entry");
            //maps the narrative reference ids to their entry elements
            HashMap<String,Element> entryMap = new HashMap<>();
            for (int i = 0; i < entries.getLength(); i++) {
                Element entry = (Element) entries.item(i);
                // An entry without a text reference leaves ref null, which ends the whole section
                // in the catch, so every entry must carry one.
                Element ref = element(entry, xpath, "act/entryRelationship/observation/text/reference");
                String refStr = ref.getAttribute("value");
                refStr = refStr.substring(1);
                // Five parent steps (text, observation, entryRelationship, act, entry) give the
                // entry element, which getXmlConditionData queries with paths starting at act.
                Element conditionNode = (Element)((Element)ref.getParentNode().getParentNode().getParentNode().getParentNode()).getParentNode();
                entryMap.put(refStr, conditionNode);
            }
            Element table = element(conditionsSection, xpath, "text/table[@ID =\"problemnarrative\"]");
            //get table relevant data
            NodeList tableBodyList = table.getElementsByTagName("tbody");
            if (tableBodyList != null && tableBodyList.getLength() > 0) {
                Element tbodyElement = (Element)tableBodyList.item(0);
                NodeList tableRows = nodes(tbodyElement, xpath, "tr");
                for (int r = 0; r < tableRows.getLength(); r++) {
                    Element row = (Element) tableRows.item(r);
                    // getAttribute returns an empty string, not null, for a missing attribute, so
                    // rows without an ID are dropped by the problemsumm test below instead.
                    if(row.getAttribute("ID")==null){
                        continue;
                    }
                    String rowAttributeId = row.getAttribute("ID");
                    // Only rows whose ID contains problemsumm, matched case-sensitively, become
                    // conditions.
                    if (rowAttributeId.indexOf("problemsumm")==-1) {
                        continue;
                    }
                    NodeList cols = nodes(row, xpath,"td/content");
                    if(cols==null || cols.getLength()==0){
                        cols = nodes(row,xpath,"td");
                    }
                    TricareCondition condition = new TricareCondition();
                    condition.setType(Api.ModelType.TRICARE);
                    condition.setSource(Api.ModelType.TRICARE.name());
                    // The default period's start and end hold the same fixed date.
                    // getXmlConditionData attaches a new BillablePeriod when the entry has a
                    // readable onset time.
                    BillablePeriod period = new BillablePeriod();
                    period.start = "1930-01-01";
                    period.end = "1930-01-01";
                    condition.setStandard(Api.Standard.text);
                    condition.setHash(UUID.randomUUID().toString());
                    condition.setBillablePeriod(period);
                    if(cols==null || cols.getLength()==0){
                        cols = nodes(row,xpath,"td");
                    }
                    if(cols!=null && cols.getLength()>0) {
                        boolean hasCondition=false;
                        for (int c = 0; c < cols.getLength(); c++) {
                            Element col = (Element) cols.item(c);
                            String nodeText = col.getTextContent();
                            col.getNodeName();
                            String nodeName = col.getAttribute("ID");
                            // Matched anywhere in the lowercased ID. The row text becomes name and
                            // code until getXmlConditionData replaces them with coded values.
                            if (nodeName.toLowerCase().indexOf("problemname")!=-1) {
                                condition.setName(nodeText);
                                condition.setCode(nodeText);
                                getXmlConditionData(entryMap,xpath,condition,nodeName);
                                // period.start reads this local period, which still holds the
                                // default date, because getXmlConditionData attaches a new period
                                // object and does not edit this one. Code and standard are read
                                // after that call, so they may already be coded values.
                                ConditionsProcedures conditionsProcedures = new ConditionsProcedures(
                                        rowAttributeId,period.start,condition.getCode(), condition.getStandard().name(), tricareServiceObj.getId());
                                if(!conditionsProceduresList.contains(conditionsProcedures)){
                                    conditionsProceduresList.add(conditionsProcedures);
                                }
                                hasCondition=true;
                            }
                            // Case-sensitive. Like the provider column below, it fills the field
                            // only when the coded entry or an earlier cell has not already set it.
                            if(nodeName.indexOf("problemfacility")!=-1){
                                if(condition.getFacilityNpi()==null && !TextUtils.isEmpty(nodeText)) {
                                    NpiProvider npi = new NpiProvider();
                                    npi.setLegalBusinessName(nodeText);
                                    npi.setLastName("");
                                    npi.setNpiCode(nodeText);
                                    condition.setFacilityNpi(nodeText);
                                    npiCodesRequiringLookup.add(npi);
                                }
                            }
                            if(nodeName.indexOf("problemprovider")!=-1){
                                if(condition.getProviderNpi()==null && !TextUtils.isEmpty(nodeText)) {
                                    NpiProvider npi = new NpiProvider();
                                    npi.setLastName(nodeText);
                                    npi.setNpiCode(nodeText);
                                    condition.setProviderNpi(nodeText);
                                    npiCodesRequiringLookup.add(npi);
                                }
                            }
                            // Status text containing "active" but not "inactive" marks the
                            // condition present.
                            if(nodeName.indexOf("status")!=-1 && nodeText!=null){
                                String statusLower = nodeText.toLowerCase();
                                if(statusLower.indexOf("active")!=-1 && statusLower.indexOf("inactive")==-1){
                                    condition.setConditionPresent(HMContext.TRUE);
                                }else{
                                    condition.setConditionPresent(HMContext.FALSE);
                                }
                            }

                        }
                        // A row without a problem-name column adds no condition, but names from
                        // its other cells have already been queued for lookup.
                        if(hasCondition) {
                            dataWrapper.getRecords().getConditions().add(condition);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception e=" + e.getMessage());
        }
    }

    /**
     * Values found in the entry overwrite what the row set, and absent elements leave the earlier
     * values. When no entry has this id, entry is null, XPath evaluates against an empty context,
     * every lookup finds nothing, and the row values stay.
     */
    private void getXmlConditionData(HashMap<String, Element> entryMap, XPath xpath,TricareCondition condition, String id){
        //reads provider, facility, start date and code data of a condition entry
        try {
            Element entry = entryMap.get(id);
            Element n = element(entry, xpath, "act/preformer/assignedEntity/assignedPerson/name");
            if (n != null) {
                String personName = n.getTextContent();
                if (!TextUtils.isEmpty(personName)) {
                    NpiProvider npi = new NpiProvider();
                    npi.setLegalFirstName(personName);
                    npi.setLastName("");
                    npi.setNpiCode(personName);
                    condition.setProviderNpi(personName);
                    npiCodesRequiringLookup.add(npi);
                }
            }
            // The organization name becomes facilityNpi and overwrites any value an earlier
            // problemfacility cell set.
            n = element(entry, xpath, "act/author/assignedAuthor/representedOrganization/name");
            if (n != null) {
                String businessName = n.getTextContent();
                if(!TextUtils.isEmpty(businessName)){
                    NpiProvider npi = new NpiProvider();
                    npi.setLegalBusinessName(businessName);
                    npi.setLastName("");
                    npi.setNpiCode(businessName);
                    condition.setFacilityNpi(businessName);
                    npiCodesRequiringLookup.add(npi);
                }
            }
            n = element(entry, xpath, "act/entryRelationship/observation/effectiveTime/low");
            if (n != null) {
                String v = n.getAttribute("value");
                // Only the first eight characters are parsed, so a fourteen-digit stamp is read as
                // its date part. A shorter or unparseable value keeps the existing period.
                if(v!=null && v.length()>7){
                    String firstPart = v.substring(0,8);
                    try {
                        DateTime dt = DateTime.parse(firstPart, noHypenFormat);
                        String datePart = format.print(dt);
                        BillablePeriod period = new BillablePeriod();
                        period.start = datePart;
                        period.end = datePart;
                        condition.setBillablePeriod(period);
                    }catch (Exception ex) {
                    }
                }
            }
            //get Condition Code and Code System
            n = element(entry,xpath,"act/entryRelationship/observation/code");
            if(n!=null){
                String codeSystemHl7 = n.getAttribute("codeSystem");
                String codeSystem = n.getAttribute("codeSystemName");
                String code = n.getAttribute("code");
                // If the code system name starts with snomed and the code is this one, the method
                // returns. The condition then keeps the row text as its code, the text standard
                // and no displayName, while the provider, facility and date set above remain.
                if(codeSystem.toLowerCase().indexOf("snomed")==0) {
                    if(code.equals("55607006")){
                        return;
                    }
                }
                // The coded system and code replace the row text before a standard is chosen. If
                // no branch below sets a standard, the condition keeps text as its standard but
                // carries this code.
                condition.setCodeSystem(codeSystemHl7);
                condition.setCode(code);
                boolean plainLanguage = false;
                //an originalText starting with "Problem Type N" means the code is not a real diagnosis
                n = element(entry,xpath,"act/entryRelationship/observation/code/originalText");
                if(n!=null){
                    String textContent = n.getTextContent();
                    String textLowerCase = textContent.toLowerCase();
                    if(textLowerCase.indexOf("problem type n") == 0){
                        plainLanguage=true;
                    }
                }


                // SNOMED is chosen only when the name starts with snomed and the original text is
                // not a problem-type label; otherwise the translation decides.
                if(codeSystem.toLowerCase().indexOf("snomed")==0 && !plainLanguage) {
                    condition.setStandard(Api.Standard.snomed);
                    ConditionsProcedures conditionsProcedures = new ConditionsProcedures(condition.getCode());
                    conditionsProcedures.setStandard("snomed");
                    if(!conditionsProceduresList.contains(conditionsProcedures)){
                        conditionsProceduresList.add(conditionsProcedures);
                    }
                }else{
                    //fall back to the translation code
                    Element valueNode = element(entry,xpath,"act/entryRelationship/observation/value/translation");
                    if(valueNode!=null){
                        // The translation's system and code overwrite the observation's, even when
                        // its name matches none of the three standards below.
                        condition.setCodeSystem(valueNode.getAttribute("codeSystem"));
                        condition.setCode(valueNode.getAttribute("code"));
                        String codeSystemNameValue = valueNode.getAttribute("codeSystemName");
                        // The ICD names are compared ignoring case, while snomed may appear
                        // anywhere in the lowercased name, as in "SNOMED CT".
                        if(codeSystemNameValue.toLowerCase().equalsIgnoreCase("ICD-9-CM")){
                            condition.setStandard(Api.Standard.icd9);
                            ConditionsProcedures conditionsProcedures = new ConditionsProcedures(condition.getCode());
                            conditionsProcedures.setStandard("icd-9-cm");
                            if(!conditionsProceduresList.contains(conditionsProcedures)){
                                conditionsProceduresList.add(conditionsProcedures);
                            }
                        }else if(codeSystemNameValue.toLowerCase().indexOf("snomed")!=-1){
                            condition.setStandard(Api.Standard.snomed);
                            ConditionsProcedures conditionsProcedures = new ConditionsProcedures(condition.getCode());
                            conditionsProcedures.setStandard("snomed");
                            if(!conditionsProceduresList.contains(conditionsProcedures)){
                                conditionsProceduresList.add(conditionsProcedures);
                            }
                        }else if(codeSystemNameValue.toLowerCase().equalsIgnoreCase("ICD-10-CM")){
                            condition.setStandard(Api.Standard.icd10);
                            ConditionsProcedures conditionsProcedures = new ConditionsProcedures(condition.getCode());
                            conditionsProcedures.setStandard("icd-10-cm");
                            if(!conditionsProceduresList.contains(conditionsProcedures)){
                                conditionsProceduresList.add(conditionsProcedures);
                            }
                        }
                    }
                }
            }
            // The value's displayName becomes the name. A value element without that attribute
            // gives an empty string, so the name becomes empty.
            n = element(entry, xpath, "act/entryRelationship/observation/value");
            if (n != null) {
                String partialName = n.getAttribute("displayName");
                condition.setName(partialName);
            }
        }catch(Exception ex){
            Log.d(TAG, "getXmlConditionData e=" + ex.getMessage());
        }
    }

    /**
     * Fills a medication's facility, provider, serviced date, in-use flag and code system from its
     * substanceAdministration element, found by column id. With no entry for the id, XPath runs on
     * an empty context, finds nothing, and the row values stay. An exception is logged and skips
     * the remaining steps.
     */
    private void getXmlMedicationData(HashMap<String, Element> entryMap, XPath xpath, TricareMedication med, String id){
        try {
            Element entry = entryMap.get(id);
            Element n;
            //get business name
            n = element(entry, xpath, "author/assignedAuthor/representedOrganization/name");
            if (n != null) {
                String businessName = n.getTextContent();
                if(!TextUtils.isEmpty(businessName)){
                    NpiProvider npi = new NpiProvider();
                    npi.setLegalBusinessName(businessName);
                    npi.setNpiCode(businessName);
                    npiCodesRequiringLookup.add(npi);
                    med.setFacilityNpi(businessName);
                }
            }
            n = element(entry, xpath, "entryRelationship/supply/author/assignedAuthor/assignedPerson/name");
            if (n != null) {
                String personName = n.getTextContent();
                if(!TextUtils.isEmpty(personName)) {
                    NpiProvider npi = new NpiProvider();
                    npi.setLegalFirstName(personName);
                    npi.setLastName("");
                    npi.setNpiCode(personName);
                    med.setProviderNpi(n.getTextContent());
                }
            }
            // The serviced date comes from the first eight characters of the supply time. A
            // shorter or unparseable value leaves the default the caller set.
            n = element(entry, xpath, "entryRelationship/supply/effectiveTime");
            if(n!=null){
                String dateText =n.getAttribute("value");
                if(dateText != null && dateText.length()>7){
                    dateText = dateText.substring(0, 8);
                    try {
                        DateTime dt = DateTime.parse(dateText, noHypenFormat);
                        med.setServicedDate(format.print(dt));
                    }catch (Exception ex) {
                    }
                }
            }

            // A missing status element leaves the in-use value unset and the code-system step
            // below still runs.
            n = element(entry, xpath, "entryRelationship/value/originalText");
            if(n!=null) {
                String statusText = n.getTextContent().toLowerCase();
                // "inactive" contains "active", so the second test stops inactive statuses
                // counting as in use. Any other text, such as "completed", sets FALSE.
                if(statusText.indexOf("active")!=-1 && statusText.indexOf("inactive")==-1){
                    med.setInUse(HMContext.TRUE);
                }else{
                    med.setInUse(HMContext.FALSE);
                }
            }
            // getAttribute gives an empty string, not null, when codeSystem is absent, so such a
            // value sets an empty code system.
            n = element(entry, xpath, "entryRelationship/observation/value");
            if(n!=null) {
                String codeSystem = n.getAttribute("codeSystem");
                if (codeSystem != null) {
                    med.setCodeSystem(codeSystem);
                }
            }
        }catch(Exception ex){
            Log.d(TAG, "getXmlMedicationData e=" + ex.getMessage());
        }
    }

    /**
     * Looks through custodian elements in document order and returns the value of the first child
     * of the first name found under one of them. Returns null when no custodian has a name. An
     * empty name element has no first child, so the call throws and fails the whole parse.
     */
    String parseForDisplayName(Element rootElement) {
        NodeList ndList = rootElement.getElementsByTagName("custodian");
        for (int i=0; i<ndList.getLength(); i++) {
            Node nod = ndList.item(i);
            if (nod instanceof Element) {
                Element nodElement = (Element)nod;
                NodeList nodes = nodElement.getElementsByTagName("name");
                if (nodes.getLength() > 0)
                    return nodes.item(0).getFirstChild().getNodeValue();
            }
        }
        return null;
    }

    /**
     * Builds a TricareUserInfo from the patient's family name, every given name and the birth
     * date. It is set on the wrapper only if every step succeeds; otherwise the exception is
     * logged and the wrapper's user info is left unset.
     */
    void parseUserInfo(Element rootElement, XPath xpath) {
        try {
            // Expressions starting with // search from the document root, so rootElement serves
            // only as context.
            Element cda = element(rootElement, xpath, "//ClinicalDocument");
            Element patientRoleElement = element(cda, xpath, "recordTarget/patientRole/patient");
            TricareUserInfo userInfo = new TricareUserInfo();
            Element familyName = element(patientRoleElement, xpath, "name/family");
            if(familyName!=null){
                userInfo.getPatient().getName().setFamily(familyName.getTextContent());
            }
            // Given names are appended in document order after whatever the new TricareUserInfo
            // already holds.
            NodeList giveNameList = nodes(patientRoleElement,xpath,"name/given");
            for(int i=0;i<giveNameList.getLength();i++){
                Element giveName = (Element)giveNameList.item(i);
                String value = giveName.getTextContent();
                userInfo.getPatient().getName().getGiven().add(value);
            }
            Element bt = element(cda,xpath,"recordTarget/patientRole/patient/birthTime");
            if(bt!=null) {
                String dateString = bt.getAttribute("value");
                // The whole birthTime value must match yyyyMMdd. An eight-digit value prints as
                // yyyy-MM-dd, while a value with a time part throws and skips setUserInfo.
                DateTime dt = DateTime.parse(dateString, formatNoHypens);
                String dates = format.print(dt);
                userInfo.getPatient().setBirthTime(dates);
            }
            dataWrapper.setUserInfo(userInfo);
        } catch (Exception e) {
            Log.w(TAG, "ex=" + e.getMessage());
        }
    }

    /**
     * Builds one TricareAllergy per entry that has a playing-entity name. The try wraps the whole
     * loop, so an exception in one entry ends the section: earlier allergies stay and later ones
     * are not added.
     */
    void parseForAllergies(Element rootElement, XPath xpath) {
        try {
            Element allergiesElement = element(rootElement, xpath,
                    "//ClinicalDocument/component/structuredBody/component/section/templateId[@root = \"2.16.840.1.113883.3.88.11.83.102\" or @root = \"2.16.840.1.113883.10.20.1.2\" or @root=\"1.3.6.1.4.1.19376.1.5.3.1.3.13\"]");
            if(allergiesElement==null || allergiesElement.getParentNode()==null){
                Log.d(TAG, "no allergies passing");
                return;
            }
            Element alllergiesSection = (Element)allergiesElement.getParentNode();
            NodeList allergiesEntries = nodes(alllergiesSection, xpath, "entry");
            int listSize = allergiesEntries.getLength();
            for (int i = 0; i < listSize; i++) {
                Element allergiesentry = (Element) allergiesEntries.item(i);
                Element participantElement = element(allergiesentry, xpath, "act/entryRelationship/observation/participant/participantRole/playingEntity/name");
                BillablePeriod period;
                // Entries without a substance name are skipped entirely.
                if(participantElement!=null){
                    TricareAllergy allergy = new TricareAllergy();
                    String code = "";
                    String codeSystem = "";
                    String substanceOrDrugName="";
                    Element observationCode = element(allergiesentry, xpath, "act/entryRelationship/observation/code");
                    Element drugSubstanceNameElement = element(allergiesentry, xpath, "act/entryRelationship/observation/participant/participantRole/playingEntity/name");
                    Element timeElement = element(allergiesentry, xpath, "act/effectiveTime/low");
                    // observationCode is required; an entry without it throws and ends the loop.
                    code = observationCode.getAttribute("code");
                    codeSystem = observationCode.getAttribute("codeSystem");
                    String datevalue = timeElement != null ? timeElement.getAttribute("value") : null;
                    period = new BillablePeriod();
                    period.start = "1930-01-01" ;
                    period.end = "1930-01-01" ;
                    allergy.setBillablePeriod(period);
                    // The low time sets the period first; the act's own effectiveTime value below
                    // replaces it when present.
                    if(datevalue!=null && datevalue.length()>7){
                        String dateText = datevalue.substring(0, 8);
                        try {
                            DateTime date = DateTime.parse(dateText,noHypenFormat);
                            period.start = format.print(date);
                            period.end = period.start;
                            allergy.setBillablePeriod(period);
                        }catch (Exception ex){
                        }
                    }
                    // The substance name serves as the code, with the text standard and text code
                    // system.
                    substanceOrDrugName = drugSubstanceNameElement.getTextContent();
                    allergy.setCode(substanceOrDrugName);
                    allergy.setType(Api.ModelType.TRICARE);
                    allergy.setSubstanceOrDrug(substanceOrDrugName);
                    allergy.setSource(Constants.SOURCE_TRICARE);
                    allergy.setStandard(Api.Standard.text);
                    allergy.setCodeSystem(Api.Standard.text.name());
                    Element telecom = element(allergiesentry, xpath, "act/author/assignedAuthor/representedOrganization/telecom");
                    Element businessNameEl = element(allergiesentry, xpath, "act/author/assignedAuthor/representedOrganization/name");
                    if(businessNameEl!=null){
                        String businessName = businessNameEl.getTextContent();
                        if(!TextUtils.isEmpty(businessName)) {
                            NpiProvider npi = new NpiProvider();
                            npi.setLegalBusinessName(businessName);
                            npi.setLastName("");
                            npi.setNpiCode(businessName);
                            allergy.setFacilityNpi(businessName);
                            npiCodesRequiringLookup.add(npi);

                        }
                    }
                    // act/effectiveTime must exist or the loop ends. One that holds only a low
                    // child has no value attribute, so the low-based period stays. An unparseable
                    // value throws here, because this parse has no try of its own.
                    Element effectiveTime = element(allergiesentry, xpath, "act/effectiveTime");
                    datevalue = effectiveTime.getAttribute("value");
                    if(datevalue!=null && datevalue.length()>7){
                        String dateText = datevalue.substring(0, 8);
                        DateTime date = DateTime.parse(dateText,noHypenFormat);
                        String servicePeriodStart = format.print(date);
                        BillablePeriod servicePeriod = new BillablePeriod();
                        servicePeriod.start = servicePeriodStart;
                        servicePeriod.end = servicePeriodStart;
                        allergy.setBillablePeriod(servicePeriod);
                    }
                    dataWrapper.getRecords().getAllergies().add(allergy);
                    Log.d(TAG,"element=");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "ex=" + e.getMessage());
        }
    }

    /**
     * Builds one TricareImmunization per entry whose material code has a codeSystemName containing
     * CVX. It queues the code for lookup and the author and organization names for provider
     * lookup. As with allergies, one failing entry ends the loop.
     */
    void parseForImmunizations(Element rootElement, XPath xpath) {
        try {
            Element immunizationsElement = element(rootElement, xpath,
                    "//ClinicalDocument/component/structuredBody/component/section/templateId[@root = \"2.16.840.1.113883.3.88.11.83.117\" or @root = \"2.16.840.1.113883.10.20.1.6\" or @root=\"1.3.6.1.4.1.19376.1.5.3.1.3.23\"]");
            if(immunizationsElement==null || immunizationsElement.getParentNode()==null){
                Log.d(TAG, "no immunizations passing");
                return;
            }
            Element immunizationSection = (Element)immunizationsElement.getParentNode();
            NodeList immunizationsEntries = nodes(immunizationSection, xpath, "entry");
            int listSize = immunizationsEntries.getLength();
            for (int i = 0; i < listSize; i++) {
                Element immunizentry = (Element) immunizationsEntries.item(i);
                ServicedPeriod servicedPeriod;
                String code;
                String lotNumber;

                // XPath contains is case-sensitive, so only names with upper-case CVX qualify;
                // later paths are read relative to this entry.
                Element manufacturerMaterialCode = element(immunizentry, xpath, "substanceAdministration/consumable/manufacturedProduct/manufacturedMaterial/code[contains(@codeSystemName,'CVX')]");
                if(manufacturerMaterialCode!=null) {
                    TricareImmunization tricareImmunization = new TricareImmunization();
                    code = manufacturerMaterialCode.getAttribute("code");
                    Element manufacturerMaterialLotNumber = element(immunizentry, xpath, "substanceAdministration/consumable/manufacturedProduct/manufacturedMaterial/lotNumberText");
                    lotNumber = manufacturerMaterialLotNumber != null ? manufacturerMaterialLotNumber.getTextContent() : "";
                    tricareImmunization.setType(Api.ModelType.TRICARE);
                    String codeSystemL = manufacturerMaterialCode.getAttribute("codeSystem");
                    tricareImmunization.setCodeSystem(codeSystemL);
                    String codeSystemNameL = manufacturerMaterialCode.getAttribute("codeSystemName");

                    // The lot number text, or an empty string, is stored as the name.
                    tricareImmunization.setName(lotNumber);
                    tricareImmunization.setCode(code);
                    tricareImmunization.setSource(Constants.SOURCE_TRICARE);
                    if(TextUtils.isEmpty(codeSystemNameL)){
                        tricareImmunization.setStandard(Api.Standard.text);
                    }else if(codeSystemNameL.toLowerCase().equals("cvx")){
                        tricareImmunization.setStandard(Api.Standard.cvx);
                    }
                    ConditionsProcedures conditionsProcedures = new ConditionsProcedures(tricareImmunization.getCode());
                    // The code is queued under the standard's enum name.
                    conditionsProcedures.setStandard(tricareImmunization.getStandard().name());
                    if(!conditionsProceduresList.contains(conditionsProcedures)){
                        conditionsProceduresList.add(conditionsProcedures);
                    }
                    Element immunizationAuthorElement = element(immunizentry, xpath, "substanceAdministration/author");
                    if(immunizationAuthorElement != null) {
                        Element assignedPersonNameElement = element(immunizationAuthorElement, xpath, "assignedAuthor/assignedPerson/name");
                        if(assignedPersonNameElement!=null){
                            // The text comes from the whole author element, so it joins the text
                            // of all its descendants, not only the person name, and is trimmed
                            // only at its ends.
                            String personName = immunizationAuthorElement.getTextContent();
                            if(!TextUtils.isEmpty(personName)){
                                personName = personName.trim();
                                NpiProvider npi = new NpiProvider();
                                npi.setLegalFirstName(personName);
                                npi.setLastName("");
                                npi.setNpiCode(personName);
                                // The NpiProvider is queued before its phone is set; the list
                                // holds the same object, so the phone still reaches the queued
                                // entry.
                                npiCodesRequiringLookup.add(npi);
                                Element phoneNumberElement = element(immunizationAuthorElement, xpath, "telecom");
                                if(phoneNumberElement!=null){
                                    String phone = phoneNumberElement.getAttribute("value");
                                    if(phone!=null) {
                                        phone = phone.trim();
                                        npi.setPhone(phone);
                                    }
                                }
                                tricareImmunization.setProviderNpi(personName);
                            }
                        }
                        // The path is relative to the author element, so it looks for
                        // author/representedOrganization/name.
                        Element immunizationRepresentedOrganizationNameElement = element(immunizationAuthorElement, xpath, "representedOrganization/name");
                        if(immunizationRepresentedOrganizationNameElement!=null){
                            String organizationName = immunizationRepresentedOrganizationNameElement.getTextContent();
                            if(!TextUtils.isEmpty(organizationName)){
                                organizationName = organizationName.trim();
                                NpiProvider npi = new NpiProvider();
                                npi.setLegalBusinessName(organizationName);
                                npi.setLastName("");
                                npi.setNpiCode(organizationName);
                                Element phoneNumberElement = element(immunizationAuthorElement, xpath, "representedOrganization/telecom");
                                if(phoneNumberElement!=null){
                                    String phone = phoneNumberElement.getAttribute("value");
                                    if(phone!=null) {
                                        phone = phone.trim();
                                        npi.setPhone(phone);
                                    }
                                }
                                npiCodesRequiringLookup.add(npi);
                            }
                        }
                    }
                    Element immunizationEffectiveTime = element(immunizentry, xpath, "substanceAdministration/effectiveTime");
                    // effectiveTime is required, and an unparseable value throws and ends the
                    // loop. A value under eight characters leaves no serviced period.
                    String datevalue = immunizationEffectiveTime.getAttribute("value");
                    if(datevalue!=null && datevalue.length()>7){
                        String dateText = datevalue.substring(0, 8);
                        DateTime date = DateTime.parse(dateText,noHypenFormat);
                        String servicePeriodStart = format.print(date);
                        servicedPeriod = new ServicedPeriod();
                        servicedPeriod.start = servicePeriodStart;
                        servicedPeriod.end = servicePeriodStart;
                        tricareImmunization.setServicedPeriod(servicedPeriod);
                    }
                    dataWrapper.getRecords().getImmunizations().add(tricareImmunization);
                    Log.d(TAG,"element=");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "ex=" + e.getMessage());
        }
    }

    /**
     * Matches old and new medications by a BaseMedication fingerprint of source, type, code,
     * standard and serviced date. Self-entered old entries are cloned into newList whatever they
     * match. Matched ones copy their annotated fields onto the first new medication with that
     * fingerprint, and the rest are removed from oldList, which parse then uses as the annotated
     * records.
     */
    public void updateMedicationAnnotations(List<Medication> oldList, List<Medication> newList) {
        List<BaseMedication> fingerprints = new ArrayList<>();
        for (Medication e : newList) {
            // fingerprints is built before the loop and stays parallel to newList's original
            // entries, so indexOf on it gives a valid newList index even after clones are appended
            // past the end.
            BaseMedication fingerprint = new BaseMedication(e.getSource(), e.getType(), e.getCode(), e.getStandard(), e.getServicedDate());
            fingerprints.add(fingerprint);
        }
        List<Medication> toBeRemoved = new ArrayList<>();
        for (Medication a : oldList) {
            BaseMedication af = new BaseMedication(a.getSource(), a.getType(), a.getCode(), a.getStandard(),a.getServicedDate());
            boolean contains = fingerprints.contains(af);
            // getSource is dereferenced, so every old entry needs a non-null source; the
            // comparison ignores case.
            if(a.getSource().equalsIgnoreCase("SelfEntered")){
                newList.add(a.clone(api.getGson()));
            }else if (contains) {
                newList.get(fingerprints.indexOf(af)).copyAnnotatedFieldsOnlyFrom(a);
            } else {
                toBeRemoved.add(a);
            }
        }
        if (toBeRemoved.size() > 0) {
            oldList.removeAll(toBeRemoved);
        }
    }

    /**
     * Same merge as updateMedicationAnnotations, but the fingerprint carries the billable period
     * in place of the serviced date.
     */
    public void updateConditionAnnotations(List<Condition> oldList, List<Condition> newList) {
        List<BaseCondition> fingerprints = new ArrayList<>();
        for (Condition e : newList) {
            BaseCondition fingerprint = new BaseCondition(e.getSource(), e.getType(), e.getCode(), e.getStandard(), e.getBillablePeriod());
            fingerprints.add(fingerprint);
        }
        List<Condition> toBeRemoved = new ArrayList<>();
        for (Condition a : oldList) {
            BaseCondition af = new BaseCondition(a.getSource(), a.getType(), a.getCode(), a.getStandard(),a.getBillablePeriod());
            boolean contains = fingerprints.contains(af);
            if(a.getSource().equalsIgnoreCase("SelfEntered")){
                newList.add(a.clone(api.getGson()));
            }else if (contains) {
                newList.get(fingerprints.indexOf(af)).copyAnnotatedFieldsOnlyFrom(a);
            } else {
                toBeRemoved.add(a);
            }
        }
        if (toBeRemoved.size() > 0) {
            oldList.removeAll(toBeRemoved);
        }
    }

    /**
     * Matches by TricareAllergy equality directly rather than by a fingerprint. contains is
     * evaluated before a self-entered clone is appended, and the first equal new allergy receives
     * the annotated fields. Old entries that are not self-entered and have no match are removed
     * from oldList.
     */
    public void updateAllergyAnnotations(List<TricareAllergy> oldList, List<TricareAllergy> newList) {
        List<TricareAllergy> toBeRemoved = new ArrayList<>();
        for (TricareAllergy a : oldList) {
            boolean contains = newList.contains(a);
            if(a.getSource().equalsIgnoreCase("SelfEntered")) {
                newList.add(a.clone(api.getGson()));
            }else{
                if (contains) {
                    newList.get(newList.indexOf(a)).copyAnnotatedFieldsOnlyFrom(a);
                } else {
                    toBeRemoved.add(a);
                }
            }
        }
        if (toBeRemoved.size() > 0) {
            oldList.removeAll(toBeRemoved);
        }
    }

    /**
     * Same rules as updateAllergyAnnotations, applied with TricareImmunization equality.
     */
    public void updateImmunizationAnnotations(List<TricareImmunization> oldList, List<TricareImmunization> newList) {
        List<TricareImmunization> toBeRemoved = new ArrayList<>();
        for (TricareImmunization e : oldList) {
            boolean contains = newList.contains(e);
            if(e.getSource().equalsIgnoreCase("SelfEntered")) {
                newList.add(e.clone(api.getGson()));
            }else{
                if (contains) {
                    newList.get(newList.indexOf(e)).copyAnnotatedFieldsOnlyFrom(e);
                } else {
                    toBeRemoved.add(e);
                }

            }
        }
        if (toBeRemoved.size() > 0) {
            oldList.removeAll(toBeRemoved);
        }
    }

    /**
     * Compiles the expression on each call and returns the first match in document order, or null
     * when nothing matches. Expressions starting with // search the whole document, not just below
     * node, and a match that is not an element fails the cast.
     */
    Element element(Element node, XPath xpath, String expression) throws Exception {
        return (Element) xpath.compile(expression).evaluate(node, XPathConstants.NODE);
    }

    /**
     * Returns every match in document order, or an empty NodeList, not null, when nothing matches.
     */
    NodeList nodes(Element node, XPath xpath, String expression) throws Exception {
        return (NodeList) xpath.compile(expression).evaluate(node, XPathConstants.NODESET);
    }

    /**
     * Logs the text of every attribute of each node under the tag "attribute".
     */
    void dumpNodes(NodeList nodeList) {
        int listSize = nodeList.getLength();
        for (int i = 0; i < listSize; i++) {
            NamedNodeMap attrs = nodeList.item(i).getAttributes();
            int howMany = attrs.getLength();
            for (int a = 0; a < howMany; a++) {
                Log.w("attribute", attrs.item(a).getTextContent());
            }
        }
    }

    public String getDisplayName() {
        return displayName;
    }
}
