package com.prilavia.adm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Writes a model's normalized document (see {@link AdmModel#getModelDocument()}).
 */
public final class AdmXMLWriter extends AdmObject {

    private AdmXMLWriter() {
    }

    /**
     * Writes the model, indented, to dir/&lt;namespace folders&gt;/&lt;file name&gt;.xml: the path a
     * rewritten import of it names, so dir can serve as the models dir of an importing model.
     */
    public static File writeModelToDir(AdmModel model, File dir) throws EAdmException {
        File file = new File(dir, model.getFullName(true).replace('.', File.separatorChar) + ".xml");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            // the declaration is written here so that the root element starts on its own line
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
            transformer.transform(new DOMSource(model.getModelDocument()), new StreamResult(out));
        } catch (Exception e) {
            throw new EAdmException("Failed to write model '" + model.getFullName() + "' to '" + file.getPath() + "' [" + e + "]", e);
        }
        return file;
    }
}
