/*
 * Reads a model XML file into an AdmModel, recursing into imported files first so that each import
 * is complete before the importing model's own elements are read. A SAX-driven handler builds a
 * DOM whose elements carry their start line, which is used for every error location. The per-model
 * fields (model, url, errors and the pending lists and maps) are reset before each model's body is
 * read, and no import is read after that point. Within a model, factories, enums, semantic types
 * and model-level fields are read in that order; then messages and entities are created empty,
 * completed with fields and registered, and collections come last. Pending entries let a field or
 * collection name a type declared further on, and errors are gathered per model and thrown once at
 * the end.
 */
package com.prilavia.adm;

import com.prilavia.build.codegen.CgCodeSource;
import com.prilavia.build.codegen.CgResourceChangeTracker;
import com.prilavia.build.codegen.CgSourceCodeErrorAggregator;
import com.prilavia.build.codegen.CgSourceCodeErrorAggregator.Severity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a model file (and the files it imports) into an {@link AdmModel}.
 */
public final class AdmXMLParser extends AdmObject {

    /** User data key under which each element keeps the line it starts on. */
    static final String LINE = "line";

    /**
     * Optional directory tried first when resolving an import path; null skips that step.
     */
    private final File modelsDir;
    /**
     * Optional; each model URL that is read successfully is registered with it.
     */
    private final CgResourceChangeTracker changeTracker;
    /** Models read so far, by normalized URL; each file is read once. */
    private final HashMap<String, AdmModel> parsed = new HashMap<String, AdmModel>();
    /** URLs of the models being read, outermost first; an import of one of them is a cycle. */
    private final List<String> inProgress = new ArrayList<String>();

    // per model state
    private AdmModel model;
    /**
     * URL of the model being read, used by source() for error locations.
     */
    private URL url;
    /**
     * Aggregator of the model being read; error() adds to it, and parseModel throws if it holds
     * any error after readModel.
     */
    private CgSourceCodeErrorAggregator errors;
    /** In file order; the maps find the first of each name. */
    private final List<Pending> entityElements = new ArrayList<Pending>();
    private final List<Pending> collectionElements = new ArrayList<Pending>();
    /**
     * Looked up by lookupType and completeCollection with the plain name, once a type name is
     * found to belong to this model.
     */
    private final HashMap<String, Pending> pendingEntities = new HashMap<String, Pending>();
    private final HashMap<String, Pending> pendingCollections = new HashMap<String, Pending>();

    /** A message, entity or collection whose element is read before it is complete. */
    private static final class Pending {
        /**
         * The message, entity or collection element, with its line in the user data.
         */
        final Element element;
        /**
         * Set by shell(); it stays null when shell failed, which makes completeEntity skip the
         * entry and lookupType fall through to the model.
         */
        AdmEntity entity;
        /**
         * Set only when completeCollection succeeds.
         */
        AdmCollection collection;
        /**
         * Set at the start of completion, so each entry is completed once even when a lookup
         * reaches it again, and a collection that names itself does not recurse.
         */
        boolean started;

        Pending(Element element) {
            this.element = element;
        }
    }

    /**
     * Private, so instances come only from parse, one per call; the parsed cache and the cycle
     * stack therefore start empty for each top-level parse.
     */
    private AdmXMLParser(File modelsDir, CgResourceChangeTracker changeTracker) {
        this.modelsDir = modelsDir;
        this.changeTracker = changeTracker;
    }

    /**
     * Parses the model at modelUrl. namespace (when not null) replaces the file's namespace and
     * directives (when not null) are applied after the file's own; both only to this model, not
     * its imports. Every file read is added to the change tracker (when not null).
     */
    public static AdmModel parse(URL modelUrl, File modelsDir, String namespace, Map<String, String> directives,
            CgResourceChangeTracker changeTracker) throws EAdmException {
        return new AdmXMLParser(modelsDir, changeTracker).parseModel(modelUrl, namespace, directives);
    }

    /**
     * Normalizing the URI makes different spellings of one file, such as a/../b.xml and b.xml,
     * share one key. A URL that is not a valid URI falls back to its external form, unnormalized.
     */
    private static String key(URL url) {
        try {
            return url.toURI().normalize().toString();
        } catch (Exception e) {
            return url.toExternalForm();
        }
    }

    /**
     * Reads one file and its imports; namespace and callerDirectives are null for imports. The
     * model is cached and pushed on inProgress before its imports are read, so a second import of
     * the same file is found in the cache and an import back into it is reported as a cycle.
     */
    private AdmModel parseModel(URL modelUrl, String namespace, Map<String, String> callerDirectives) throws EAdmException {
        CgSourceCodeErrorAggregator aggregator = new CgSourceCodeErrorAggregator(modelUrl);
        // Built up front and thrown on every failure; it carries the aggregator, so the messages
        // added before the throw travel with it.
        EAdmException failed = new EAdmException("Error parsing model '" + modelUrl + "'", aggregator);
        Document document;
        try {
            document = readDocument(modelUrl);
        } catch (SAXParseException e) {
            aggregator.add(e.getMessage(), Severity.ERROR, new CgCodeSource(modelUrl, e.getLineNumber()), null);
            throw failed;
        } catch (Exception e) {
            aggregator.add(e.toString(), Severity.ERROR, new CgCodeSource(modelUrl, 0), null);
            throw failed;
        }
        // Only files that were read successfully are tracked.
        if (changeTracker != null) {
            changeTracker.addResource(modelUrl);
        }

        Element root = document.getDocumentElement();
        CgCodeSource rootSource = new CgCodeSource(modelUrl, line(root));
        // A caller-given namespace wins; otherwise the root's namespace attribute is required.
        if (namespace == null) {
            namespace = attr(root, "namespace");
        }
        if (namespace == null) {
            aggregator.add("The model has no namespace", Severity.ERROR, rootSource, null);
            throw failed;
        }

        AdmModel newModel = new AdmModel(namespace, attr(root, "name"), document, modelUrl, aggregator);
        newModel.setCodeSource(rootSource);
        parsed.put(key(modelUrl), newModel);
        inProgress.add(key(modelUrl));

        // imports are read (each to its end) before this model's own elements
        for (Element importElement : children(root, "import")) {
            // An import that cannot be found or is cyclic adds an error and is left out of the
            // model's imports. An imported model that has errors of its own throws out of this
            // parse instead.
            AdmModel imported = readImport(importElement, modelUrl, aggregator);
            if (imported != null) {
                AdmModelImport modelImport = new AdmModelImport(newModel, imported);
                modelImport.setCodeSource(new CgCodeSource(modelUrl, line(importElement)));
                newModel.addImport(modelImport);
            }
        }
        // Pops this model from the cycle stack once its imports are done, before its own body is
        // read.
        inProgress.remove(inProgress.size() - 1);

        // The per-model fields are set only now, because the recursive parseModel calls above
        // overwrite them; after this point no import is read, so they stay with this model until
        // it returns.
        model = newModel;
        url = modelUrl;
        errors = aggregator;
        entityElements.clear();
        collectionElements.clear();
        pendingEntities.clear();
        pendingCollections.clear();
        readModel(root, callerDirectives);

        // Element-level errors were collected by error() without stopping; any one of them fails
        // the whole model here.
        if (errors.getNumErrors() > 0) {
            throw failed;
        }
        return model;
    }

    private AdmModel readImport(Element importElement, URL importingUrl, CgSourceCodeErrorAggregator aggregator) throws EAdmException {
        String path = attr(importElement, "model");
        CgCodeSource source = new CgCodeSource(importingUrl, line(importElement));
        // A missing model attribute gives a null path, reported below as "Cannot find imported
        // model 'null'".
        URL importUrl = path == null ? null : resolveImport(path, importingUrl);
        if (importUrl == null) {
            aggregator.add("Cannot find imported model '" + path + "'", Severity.ERROR, source, null);
            return null;
        }
        String importKey = key(importUrl);
        // Example: A imports B and B imports A; when B's import of A is read, inProgress is [A,
        // B], so the message reads "Import cycle: A -> B -> A".
        if (inProgress.contains(importKey)) {
            StringBuilder cycle = new StringBuilder();
            for (String each : inProgress.subList(inProgress.indexOf(importKey), inProgress.size())) {
                cycle.append(each).append(" -> ");
            }
            aggregator.add("Import cycle: " + cycle + importKey, Severity.ERROR, source, null);
            return null;
        }
        // A model already read, for instance one imported by two files, is reused rather than read
        // again.
        AdmModel imported = parsed.get(importKey);
        if (imported == null) {
            imported = parseModel(importUrl, null, null);
        }
        return imported;
    }

    /**
     * Against the models dir, then the importing file, then (for '/...') the class path.
     */
    private URL resolveImport(String path, URL importingUrl) {
        try {
            if (modelsDir != null) {
                // A file at that path under modelsDir comes before any other lookup.
                File file = new File(modelsDir, path);
                if (file.isFile()) {
                    return file.toURI().toURL();
                }
            }
            URL relative = new URL(importingUrl, path);
            // Opening the stream checks that the relative URL exists; it is closed right away.
            try (InputStream in = relative.openStream()) {
                return relative;
            }
        } catch (Exception e) {
            // unresolvable this way
        }
        // The class path is tried only when the earlier steps found nothing or threw. The leading
        // slash is stripped because ClassLoader.getResource takes paths without one, and the
        // result may be null.
        if (path.startsWith("/")) {
            return AdmXMLParser.class.getClassLoader().getResource(path.substring(1));
        }
        return null;
    }

    /**
     * Builds the DOM with a SAX parse so that each element records its line. Whitespace-only text
     * and comments are dropped.
     */
    private static Document readDocument(URL modelUrl) throws Exception {
        // Starts from an empty DOM document, which the handler fills while the SAX parse runs.
        final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        DefaultHandler handler = new DefaultHandler() {
            private Locator locator;
            // The node that new elements and text are appended to; it moves down on each start tag
            // and back up on each end tag.
            private Node current = document;
            // Collects character chunks, since SAX may split one text run across several
            // characters() calls.
            private final StringBuilder text = new StringBuilder();

            @Override
            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            private void flushText() {
                // Text that is only whitespace, such as indentation between tags, is dropped;
                // other text is kept untrimmed.
                if (text.toString().trim().length() > 0) {
                    current.appendChild(document.createTextNode(text.toString()));
                }
                text.setLength(0);
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Text read before a start tag belongs to the enclosing element, so it is flushed
                // first and mixed content keeps its order.
                flushText();
                Element element = document.createElement(qName);
                for (int i = 0; i < attributes.getLength(); i++) {
                    // Attributes are copied by qualified name; namespaces are not tracked.
                    element.setAttribute(attributes.getQName(i), attributes.getValue(i));
                }
                // The locator gives the position where the start-tag event ends, so a tag spread
                // over several lines records its last line.
                element.setUserData(LINE, locator.getLineNumber(), null);
                current.appendChild(element);
                current = element;
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                flushText();
                current = current.getParentNode();
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }
        };
        // The URL's external form is passed as the system id.
        SAXParserFactory.newInstance().newSAXParser().parse(modelUrl.toExternalForm(), handler);
        return document;
    }

    private void readModel(Element root, Map<String, String> callerDirectives) {
        // Only the first <documentation> child of the root is used.
        AdmDocumentation documentation = documentation(root);
        if (documentation != null) {
            model.setDocumentation(documentation);
        }

        // directives: the file's, then the caller's, which win
        LinkedHashMap<String, AdmDirective> directives = new LinkedHashMap<String, AdmDirective>();
        // Each child tag of any <directives> element is one directive, named by its tag and
        // holding its trimmed text. A repeated name replaces the earlier value, but LinkedHashMap
        // keeps the first position.
        for (Element directivesElement : children(root, "directives")) {
            for (Element directive : children(directivesElement, null)) {
                directives.put(directive.getTagName(),
                    new AdmDirective(directive.getTagName(), directive.getTextContent().trim(), source(directive)));
            }
        }
        if (callerDirectives != null) {
            for (Map.Entry<String, String> entry : callerDirectives.entrySet()) {
                // Caller directives carry no code source and replace a file directive of the same
                // name.
                directives.put(entry.getKey(), new AdmDirective(entry.getKey(), entry.getValue(), null));
            }
        }
        try {
            // A directive the model rejects is recorded as an error at the root, and reading goes
            // on.
            model.setDirectives(directives);
        } catch (Exception e) {
            error(root, e);
        }

        // Each element is read in its own try, so one bad element is reported and the rest still
        // load.
        for (Element element : grandChildren(root, "factories", "factory")) {
            try {
                readFactory(element);
            } catch (Exception e) {
                error(element, e);
            }
        }
        for (Element element : grandChildren(root, "enums", "enum")) {
            try {
                readEnumeration(element);
            } catch (Exception e) {
                error(element, e);
            }
        }
        // The base must already be known when its type element is read: types are added in file
        // order, and this model's pending messages, entities and collections are not registered
        // yet.
        for (Element element : grandChildren(root, "types", "type")) {
            try {
                AdmType base = lookupType(element, required(element, "base"));
                AdmSemanticType type = new AdmSemanticType(model, model.getNamespace(), required(element, "name"), base,
                    intAttr(element, "length", 0));
                document(type, element);
                model.validateTypeNameIsNotDuplicate(type);
                model.addSemanticType(type);
            } catch (Exception e) {
                error(element, e);
            }
        }
        // Model-level fields are read before any message, so a ref in a message field can name
        // them; their types cannot be this model's messages, entities or collections, which have
        // no Pending entries yet.
        for (Element element : grandChildren(root, "fields", "field")) {
            try {
                model.addField(readField(element));
            } catch (Exception e) {
                error(element, e);
            }
        }

        // messages and entities are completed (fields, then registration) in file order; a field
        // may name one that comes later, and a collection is built once its entity is complete
        List<Element> entities = grandChildren(root, "messages", "message");
        // Messages are listed before entities, so all messages are completed before any entity,
        // whatever their positions in the file.
        entities.addAll(grandChildren(root, "entities", "entity"));
        for (Element element : entities) {
            Pending pending = new Pending(element);
            entityElements.add(pending);
            // putIfAbsent keeps the first element of a name; a later duplicate is still created
            // and completed from entityElements, but lookups by name never reach it.
            pendingEntities.putIfAbsent(attr(element, "name"), pending);
        }
        for (Element element : grandChildren(root, "collections", "collection")) {
            Pending pending = new Pending(element);
            collectionElements.add(pending);
            pendingCollections.putIfAbsent(attr(element, "name"), pending);
        }
        // Every shell exists before any field is read, so a field typed by a later message or
        // entity resolves to its shell.
        for (Pending pending : entityElements) {
            try {
                shell(pending);
            } catch (Exception e) {
                error(pending.element, e);
            }
        }
        // completeEntity skips entries already completed through a collection's lookup and those
        // whose shell failed.
        for (Pending pending : entityElements) {
            completeEntity(pending);
        }
        // A collection named by an earlier field was already built by lookupType; started makes
        // this loop skip it.
        for (Pending pending : collectionElements) {
            completeCollection(pending);
        }
    }

    private void readFactory(Element element) throws Exception {
        // A missing id attribute gives 0.
        AdmFactory factory = new AdmFactory(model, model.getNamespace(), required(element, "name"), intAttr(element, "id", 0));
        document(factory, element);
        model.validateFactoryNameIsNotDuplicate(factory);
        // The first factory read becomes the default and is not passed to addFactory; later ones
        // are added by name.
        if (model.getDefaultFactory() == null) {
            model.setDefaultFactory(factory);
        } else {
            model.addFactory(factory.getName(), factory);
        }
    }

    private void readEnumeration(Element element) throws Exception {
        String codeTypeName = attr(element, "type");
        AdmEnumeration.CodeType codeType;
        // No type attribute means int codes.
        if (codeTypeName == null || codeTypeName.equals("int")) {
            codeType = AdmEnumeration.CodeType.INTEGER;
        } else if (codeTypeName.equals("char")) {
            codeType = AdmEnumeration.CodeType.CHARACTER;
        } else if (codeTypeName.equals("string")) {
            codeType = AdmEnumeration.CodeType.STRING;
        } else {
            throw new EAdmException("Unknown enum type '" + codeTypeName + "' (int, char or string)", source(element));
        }
        AdmEnumeration enumeration = new AdmEnumeration(model, model.getNamespace(), required(element, "name"), codeType);
        document(enumeration, element);
        for (Element constElement : children(element, "const")) {
            try {
                String name = required(constElement, "name");
                String value = attr(constElement, "value");
                String codeString = attr(constElement, "code");
                Object code = null;
                if (codeString != null) {
                    // INTEGER parses the code, and a non-number throws NumberFormatException, so
                    // the const is reported. CHARACTER takes a one-letter code as a char but keeps
                    // a longer one, such as "AB", as a string. STRING keeps the text.
                    code = codeType == AdmEnumeration.CodeType.INTEGER ? (Object) Integer.valueOf(codeString)
                        : codeType == AdmEnumeration.CodeType.CHARACTER && codeString.length() == 1 ? (Object) codeString.charAt(0)
                            : codeString;
                }
                // A value, a code or both may be given; the value is always parsed as an int.
                if (value != null && code != null) {
                    enumeration.addConst(name, Integer.parseInt(value), code);
                } else if (value != null) {
                    enumeration.addConst(name, Integer.parseInt(value));
                } else if (code != null) {
                    enumeration.addConst(name, code);
                } else {
                    throw new EAdmException("const '" + name + "' has neither value nor code", source(constElement));
                }
                document(enumeration.getConst(name), constElement);
            } catch (Exception e) {
                // A failed const is reported and skipped; the other consts are still read.
                error(constElement, e);
            }
        }
        // The enumeration is registered even when some consts failed; their errors still fail the
        // model at the end.
        model.validateTypeNameIsNotDuplicate(enumeration);
        model.addEnumeration(enumeration.getName(), enumeration);
    }

    /**
     * Creates the message or entity without its fields.
     */
    private void shell(Pending pending) throws Exception {
        Element element = pending.element;
        // factory() throws when neither a named nor a default factory is found, leaving
        // pending.entity null.
        AdmFactory factory = factory(element);
        String name = required(element, "name");
        int id = intAttr(element, "id", 0);
        boolean transactional = boolAttr(element, "transactional");
        // The tag alone decides between a message and an entity.
        AdmEntity entity = element.getTagName().equals("message")
            ? new AdmMessage(model, model.getNamespace(), name, null, factory, id, transactional)
            : new AdmEntity(model, model.getNamespace(), name, null, factory, id, transactional);
        document(entity, element);
        // boolAttr is true only for "true" in any letter case, so an absent or other value leaves
        // the flag off.
        if (boolAttr(element, "embedded")) {
            entity.setAsEmbedded();
        }
        if (boolAttr(element, "root")) {
            entity.setAsRoot();
        }
        pending.entity = entity;
    }

    private void completeEntity(Pending pending) {
        // Skipped when already started or when shell failed and left entity null.
        if (pending.started || pending.entity == null) {
            return;
        }
        // Marked before the fields are read, so a lookup that leads back here while they are read
        // returns at once.
        pending.started = true;
        AdmEntity entity = pending.entity;
        for (Element fieldElement : children(pending.element, "field")) {
            try {
                // A bad field is reported and left out; the entity is still registered.
                entity.addField(readField(fieldElement));
            } catch (Exception e) {
                error(fieldElement, e);
            }
        }
        try {
            // Registration comes after all fields, so the model and factory see a complete type. A
            // rejected name throws before either add.
            model.validateTypeNameIsNotDuplicate(entity);
            if (entity instanceof AdmMessage) {
                model.addMessage(entity.getName(), (AdmMessage) entity);
            } else {
                model.addEntity(entity.getName(), entity);
            }
            entity.getFactory().addType(entity);
        } catch (Exception e) {
            error(pending.element, e);
        }
    }

    private void completeCollection(Pending pending) {
        if (pending.started) {
            return;
        }
        pending.started = true;
        Element element = pending.element;
        try {
            String isName = required(element, "is");
            AdmCollection.Type type;
            try {
                // valueOf needs the exact constant name, including case.
                type = AdmCollection.Type.valueOf(isName);
            } catch (IllegalArgumentException e) {
                throw new EAdmException("Unknown collection type '" + isName + "'", source(element));
            }
            String containsName = required(element, "contains");
            AdmType contains = lookupType(element, containsName);
            // the key field is looked up when the collection is built
            Pending containsPending = model.isOf(containsName) ? pendingEntities.get(model.nameFromFullName(containsName)) : null;
            // This model's own contained shell is completed now, so its fields, the key among
            // them, exist before the collection is constructed. The identity check confirms that
            // the lookup really returned that shell.
            if (containsPending != null && containsPending.entity == contains) {
                completeEntity(containsPending);
            }
            // A message passes too, as shell stores an AdmMessage where an AdmEntity is expected.
            if (!(contains instanceof AdmEntity)) {
                throw new EAdmException("Collection '" + attr(element, "name") + "' must contain an entity", source(element));
            }
            // id defaults to 0 and transactional to false, as for entities.
            AdmCollection collection = new AdmCollection(model, model.getNamespace(), required(element, "name"), type,
                (AdmEntity) contains, factory(element), intAttr(element, "id", 0), boolAttr(element, "transactional"),
                source(element));
            document(collection, element);
            model.validateTypeNameIsNotDuplicate(collection);
            model.addCollection(collection.getName(), collection);
            collection.getFactory().addType(collection);
            // Set last, so a failure anywhere above leaves collection null and lookupType falls
            // back to the model.
            pending.collection = collection;
        } catch (Exception e) {
            error(element, e);
        }
    }

    private AdmFactory factory(Element element) throws EAdmException {
        String name = attr(element, "factory");
        // No factory attribute means the model's default, its first declared factory; a name goes
        // through getFactoryGlobal.
        AdmFactory factory = name == null ? model.getDefaultFactory() : model.getFactoryGlobal(name);
        if (factory == null) {
            throw new EAdmException(name == null ? "No factory defined for '" + attr(element, "name") + "'"
                : "Unknown factory '" + name + "'", source(element));
        }
        return factory;
    }

    /**
     * A field of a message or entity, or a model-level field.
     */
    private AdmField readField(Element element) throws Exception {
        AdmField field;
        String ref = attr(element, "ref");
        // A ref copies a field found by model.lookupField; the element's own attributes below can
        // still set documentation, deprecation, length, jsonName and flags.
        if (ref != null) {
            AdmFieldLookup lookup = model.lookupField(ref, false);
            if (lookup == null) {
                throw new EAdmException("Unknown field '" + ref + "'", source(element));
            }
            AdmField found = lookup.getField();
            // The copy is built with this model, the found field's origin model, the lookup's
            // import path and the found name, id and type.
            field = new AdmField(model, found.getOriginModel(), lookup.getImportPath(), found.getName(), found.getId(), found.getType());
            field.setDocumentation(found.getDocumentation());
            field.setSemanticType(found.getSemanticType());
            field.setDeprecation(found.getDeprecation());
            field.setJsonName(found.getJsonName());
            field.setRequired(found.isRequired());
            // Only an explicit length is copied: it makes a string fixed length, or differs from
            // the semantic type's. A length that only the semantic type gives comes with it.
            AdmSemanticType semantic = found.getSemanticType();
            // Example: under a semantic type of length 20, a field of length 20 that is not fixed
            // copies nothing and gets 20 through the semantic type, while a field of length 30 has
            // 30 copied.
            if (found.getLength() > 0 && (semantic == null || found.isFixedLength() || found.getLength() != semantic.getLength())) {
                field.setLength(found.getLength());
            }
            if (found.isPinned()) {
                field.setAsPinned();
            }
            if (found.isKey()) {
                field.setAsKey();
            }
        } else {
            String name = required(element, "name");
            String typeName = required(element, "type");
            // A trailing [] marks an array: "Name[]" looks up Name and wraps it in AdmArray after
            // any pooling.
            boolean array = typeName.endsWith("[]");
            if (array) {
                typeName = typeName.substring(0, typeName.length() - 2);
            }
            AdmType type = lookupType(element, typeName);
            // The semantic type found by that name is kept only if its base is the very object
            // lookupType returned; otherwise it is dropped.
            AdmSemanticType semanticType = semanticType(model, typeName);
            if (semanticType != null && semanticType.getBaseType() != type) {
                semanticType = null;
            }
            // Pooling applies only to String fields, when the field says poolable or the model
            // directive asks for every string to be pooled. It replaces the type with a pooled
            // string named after the field.
            if (type instanceof AdmString && (boolAttr(element, "poolable") || model.getBooleanDirective(AdmModel.GENERATE_ALL_STRING_POOLABLE))) {
                type = pooledString(name);
            }
            if (array) {
                type = new AdmArray(type);
            }
            String id = required(element, "id");
            // The id must fit a short; Short.parseShort throws on anything else, such as 40000,
            // and the field is reported.
            field = new AdmField(model, name, Short.parseShort(id), type);
            field.setSemanticType(semanticType);
        }
        field.setCodeSource(source(element));
        AdmDocumentation documentation = documentation(element);
        if (documentation != null) {
            field.setDocumentation(documentation);
        }
        AdmDeprecation deprecation = deprecation(element);
        if (deprecation != null) {
            field.setDeprecation(deprecation);
        }
        // An explicit length attribute overrides one copied by ref; a non-number throws.
        if (attr(element, "length") != null) {
            field.setLength(intAttr(element, "length", 0));
        }
        if (attr(element, "jsonName") != null) {
            field.setJsonName(attr(element, "jsonName"));
        }
        // Flags can only be switched on here; a ref'd field's key, pinned or required flag stays
        // set even without the attribute.
        if (boolAttr(element, "isKey")) {
            field.setAsKey();
        }
        if (boolAttr(element, "pinned")) {
            field.setAsPinned();
        }
        if (boolAttr(element, "required")) {
            field.setRequired(true);
        }
        return field;
    }

    /**
     * The semantic type of that name in the model or (for a plain name too) its imports, or null.
     */
    private static AdmSemanticType semanticType(AdmModel in, String typeName) {
        // Searches this model first, then each import depth-first in order, stopping at the first
        // match.
        AdmSemanticType type = in.getSemanticType(typeName);
        for (Iterator<AdmModelImport> it = in.getModelImports().iterator(); type == null && it.hasNext();) {
            type = semanticType(it.next().getModel(), typeName);
        }
        return type;
    }

    /**
     * The pooled string for a String field, named after the field as the suffix policy says.
     */
    private AdmPooledString pooledString(String fieldName) {
        // Capitalizes the first letter, so a field "city" gives "City"; the field name must not be
        // empty.
        String plain = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        String name = plain;
        // Always appends the model's suffix. OnConflict appends it only when "City" already names
        // a type that is not a pooled string, or a pending message, entity or collection. Any
        // other policy keeps "City".
        switch (model.getPooledStringFieldTypeNameSuffixPolicy()) {
            case Always:
                name = plain + model.getPooledStringSuffix();
                break;
            case OnConflict:
                AdmType existing = model.getType(plain);
                if ((existing != null && !(existing instanceof AdmPooledString)) || pendingEntities.containsKey(plain)
                    || pendingCollections.containsKey(plain)) {
                    name = plain + model.getPooledStringSuffix();
                }
                break;
            default:
                break;
        }
        model.addPooledString(new AdmPooledString(model, model.getNamespace(), name));
        // The pooled string is fetched back by name after it is added, and that result is
        // returned.
        return model.getPooledString(name);
    }

    /**
     * A type of this model (also one declared further on in the file) or of an import.
     */
    private AdmType lookupType(Element element, String typeName) throws Exception {
        // Only names that isOf accepts as this model's are tried against the pending entries, by
        // their plain name.
        if (model.isOf(typeName)) {
            String name = model.nameFromFullName(typeName);
            Pending pending = pendingEntities.get(name);
            // A shell is returned even before its fields are read, which lets fields refer to
            // later or mutually referring entities.
            if (pending != null && pending.entity != null) {
                return pending.entity;
            }
            pending = pendingCollections.get(name);
            if (pending != null) {
                // A collection named before its turn is built now so it can be returned.
                completeCollection(pending);
                if (pending.collection != null) {
                    return pending.collection;
                }
            }
        }
        // Everything else, including primitives, registered types and types of imports, is left to
        // the model.
        AdmType type = model.lookupType(typeName, false);
        if (type == null) {
            throw new EAdmException("Unknown type '" + typeName + "'", source(element));
        }
        return type;
    }

    private void document(AdmDocumentedType type, Element element) {
        // Gives the type its code source and the first <documentation> and <deprecated> children,
        // trimmed.
        type.setCodeSource(source(element));
        AdmDocumentation documentation = documentation(element);
        if (documentation != null) {
            type.setDocumentation(documentation);
        }
        AdmDeprecation deprecation = deprecation(element);
        if (deprecation != null) {
            type.setDeprecation(deprecation);
        }
    }

    private static AdmDocumentation documentation(Element element) {
        List<Element> elements = children(element, "documentation");
        // Only the first <documentation> child is used; any others are ignored.
        return elements.isEmpty() ? null : new AdmDocumentation(elements.get(0).getTextContent().trim());
    }

    private static AdmDeprecation deprecation(Element element) {
        List<Element> elements = children(element, "deprecated");
        return elements.isEmpty() ? null : new AdmDeprecation(elements.get(0).getTextContent().trim());
    }

    private void error(Element element, Exception e) {
        // An exception without a message is reported by its toString.
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        errors.add(message, Severity.ERROR, source(element), null);
    }

    private CgCodeSource source(Element element) {
        return new CgCodeSource(url, line(element));
    }

    private static int line(Element element) {
        Object line = element.getUserData(LINE);
        // Elements that readDocument did not build carry no line and report 0.
        return line == null ? 0 : (Integer) line;
    }

    private static String attr(Element element, String name) {
        // An absent attribute gives null, where DOM getAttribute would give an empty string; a
        // present empty attribute stays empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private String required(Element element, String name) throws EAdmException {
        String value = attr(element, name);
        if (value == null) {
            throw new EAdmException("<" + element.getTagName() + "> needs the attribute '" + name + "'", source(element));
        }
        return value;
    }

    private int intAttr(Element element, String name, int defaultValue) throws EAdmException {
        String value = attr(element, name);
        try {
            // Surrounding spaces are trimmed, so " 5 " reads as 5.
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new EAdmException("'" + name + "' must be a number: '" + value + "'", source(element));
        }
    }

    private static boolean boolAttr(Element element, String name) {
        return Boolean.parseBoolean(attr(element, name));
    }

    /**
     * The child elements of the given tag (null: all).
     */
    private static List<Element> children(Element parent, String tag) {
        ArrayList<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct element children are returned, in document order; text nodes are
            // skipped.
            if (node instanceof Element && (tag == null || ((Element) node).getTagName().equals(tag))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    private static List<Element> grandChildren(Element root, String group, String tag) {
        ArrayList<Element> result = new ArrayList<Element>();
        // Collects the tag elements under every group element, so a section split across several
        // group blocks is read as one list in file order.
        for (Element groupElement : children(root, group)) {
            result.addAll(children(groupElement, tag));
        }
        return result;
    }
}
