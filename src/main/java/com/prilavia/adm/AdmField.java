package com.prilavia.adm;

import java.util.LinkedList;

/**
 * Declares a field on an adm data type (message or entity).
 */
public final class AdmField extends AdmModelElement implements Comparable<AdmField> {

    /**
     * Constructor.
     * 
     * @param model
     *            The containing model.
     * @param name
     *            The field name.
     * @param id
     *            The field id.
     * @param type
     *            The field type.
     */
    public AdmField(final AdmModel model, final String name, final short id, final AdmType type) {
        if (model == null) {
            throw new IllegalArgumentException("model cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("field name cannot be null");
        }
        // Ids start at 1, so zero and negative ids are rejected here, although setId() does not
        // check its value.
        if (id <= 0) {
            throw new IllegalArgumentException("field id must be > 0");
        }
        if (type == null) {
            throw new IllegalArgumentException("field type cannot be null");
        }
        this.model = model;
        // A field starts out local: origin equals model, so isImported() is false until the other
        // constructor replaces the origin.
        originModel = model;
        this.name = name;
        this.type = type;
        this.id = id;
        // The json name defaults to the field name, and setJsonName(null) restores this default.
        this.jsonName = name;
    }

    public AdmField(AdmModel model, AdmModel originModel, LinkedList<AdmModelImport> importPath, String name, short id, AdmType type) {
        // The chained constructor runs first, so its checks apply before originModel is checked.
        // importPath is stored as given and may be null.
        this(model, name, id, type);
        if (originModel == null) {
            throw new IllegalArgumentException("'originModel' cannot be null");
        }
        this.originModel = originModel;
        this.importPath = importPath;
    }

    /**
     * Sets the index of this field within the declaring model.
     * 
     * @param val
     *            The index of this field.
     */
    final public void setIndex(final int val) {
        this.index = val;
    }

    /**
     * Returns the index of this field with the declaring model.
     */
    final public int getIndex() {
        return this.index;
    }

    /**
     * Returns the field name.
     */
    final public String getName() {
        return this.name;
    }

    /**
     * Sets the field id.
     * 
     * @param val
     *            The field id.
     */
    final public void setId(final short val) {
        this.id = val;
    }

    /**
     * Returns the field id.
     */
    final public short getId() {
        return this.id;
    }

    /**
     * Returns the field type.
     */
    final public AdmType getType() {
        return this.type;
    }

    /**
     * Returns the qualified type's semantic type name, or the qualified type
     * name if no semantic type is set
     * 
     * @return The qualified semantic name
     */
    final public String getQualifiedSemanticTypeName(AdmModel currentModel) {
        // A semantic type, when set, takes precedence over the declared type for the reported
        // name.
        if (semanticType != null)
            return this.semanticType.getQualifiedName(currentModel);
        else
            return this.type.getQualifiedName(currentModel);
    }

    /**
     * Set the json name.
     * 
     * @param val
     *            The name under which this field is defined in the json file.
     */
    final public AdmField setJsonName(final String val) {
        this.jsonName = null != val ? val : this.name;
        return this;
    }

    /**
     * Returns the json name.
     * 
     * @return The json name (defaulting to the field name).
     */
    final public String getJsonName() {
        return this.jsonName;
    }

    /**
     * Only string and pooled string fields take a length, and it must be positive, so a stored
     * length is either 0 (unset) or above 0.
     */
    final public AdmField setLength(final int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("field length must be > 0");
        } else if (!(type instanceof AdmString || type instanceof AdmPooledString)) {
            throw new IllegalStateException("length can only be set on string fields");
        }
        this.length = length;
        return this;
    }

    final public int getLength() {
        // An explicit length wins, then the semantic type's length; with neither, this returns the
        // unset 0.
        if (this.length > 0) {
            return this.length;
        } else if (this.semanticType != null) {
            return this.semanticType.getLength();
        } else {
            return this.length;
        }
    }

    /**
     * Sets the field as a key.
     */
    final public void setAsKey() {
        // An embedded entity cannot be a collection key; any other type is accepted.
        if ((type instanceof AdmEntity) && ((AdmEntity) type).isEmbedded()) {
            throw new IllegalStateException("an embedded entity type cannot serve as a collection key");
        }
        this.isKey = true;
    }

    /**
     * Returns true if this a key field
     */
    final public boolean isKey() {
        return this.isKey;
    }

    /**
     * Sets this field as used as a key.
     */
    final public void setUsedAsKey() {
        this.isUsedAsKey = true;
    }

    /**
     * Returns true if this field is used as a key.
     */
    final public boolean isUsedAsKey() {
        // A key field always counts as used as a key, even without setUsedAsKey().
        return this.isUsedAsKey || isKey();
    }

    /**
     * Sets the field as pinned.
     */
    final public void setAsPinned() {
        // For a string field the length must be set first, since only a positive explicit length
        // makes a string fixed length.
        if (!isFixedLength()) {
            throw new IllegalStateException("cannot pin variable length field '" + getName() + "'");
        }
        this.isPinned = true;
    }

    /**
     * Returns true if this field is pinned.
     */
    final public boolean isPinned() {
        return this.isPinned;
    }

    /**
     * Returns true if this is a fixed length field.
     */
    final public boolean isFixedLength() {
        // Only the explicit length counts here; a length inherited from the semantic type does not
        // make a string fixed length.
        return (type instanceof AdmFixedLengthPrimitive) || (type instanceof AdmEnumeration) || ((type instanceof AdmString) && this.length > 0);
    }

    /**
     * Returns the field length. This value should be non-zero
     * when the field's type is a fixed length type. Otherwise
     * the serialized length of the field varies (not fixed).
     */
    final public int getSerializedLength() {
        if (isFixedLength()) {
            if (type instanceof AdmFixedLengthPrimitive) {
                return ((AdmPrimitive) type).getType().getSerializedLength();
            } else if (type instanceof AdmEnumeration) {
                // Enumerations serialize at the width of the Integer primitive.
                return AdmPrimitive.Type.Integer.getSerializedLength();
            } else if (type instanceof AdmString) {
                // A string's serialized size is its declared length, e.g. setLength(16) gives 16.
                return length;
            } else {
                throw new IllegalStateException("unknown fixed length type '" + type.getClass().getName() + "'");
            }
        } else {
            // 0 marks a variable length field.
            return 0;
        }
    }

    /**
     * Returns true if fields of this type can be reflected (get/set/etc) upon.
     */
    final public boolean isReflectable() {
        // Only enumerations and primitives are reflectable; embedded entities and all other types
        // are not.
        if (type instanceof AdmEnumeration) {
            return true;
        } else if (type instanceof AdmPrimitive) {
            return true;
        } else if (isEmbeddedEntity()) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns true if fields of this type can be indexed (using indices
     * or action index).
     */
    final public boolean isIndexable() {
        // Embedded but not array field
        return isEmbedded() && !(type instanceof AdmArray);
    }

    /**
     * Returns true if this field type references an embedded entity type
     */
    final public boolean isEmbeddedEntity() {
        return (type instanceof AdmEntity) && ((AdmEntity) type).isEmbedded();
    }

    /**
     * Returns true if this field is a primitive or embedded entity.
     */
    final public boolean isEmbedded() {
        // Arrays count as embedded, though isIndexable() then excludes them.
        return (type instanceof AdmPrimitive) || (type instanceof AdmEnumeration) || (type instanceof AdmArray) || isEmbeddedEntity();
    }

    /**
     * Returns true if this field is required.
     */
    final public boolean isRequired() {
        return this.required;
    }

    /**
     * Sets whether this field is required
     */
    final public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * Sets the field documentation.
     * 
     * @param doc
     *            The documentation.
     */
    final public void setDocumentation(final AdmDocumentation doc) {
        this.documentation = doc;
    }

    /**
     * Returns the field documentation.
     */
    final public AdmDocumentation getDocumentation() {
        return this.documentation;
    }

    /**
     * Returns the deprecation information (if any).
     */
    final public AdmDeprecation getDeprecation() {
        // A field without its own deprecation inherits its type's; isDeprecated() follows the same
        // rule.
        return this.deprecation == null ? type.getDeprecation() : this.deprecation;
    }

    /**
     * Sets the deprecation information (if any).
     */
    final public void setDeprecation(AdmDeprecation deprecation) {
        this.deprecation = deprecation;
    }

    final public AdmSemanticType getSemanticType() {
        return this.semanticType;
    }

    final public void setSemanticType(AdmSemanticType st) {
        this.semanticType = st;
    }

    /**
     * Returns true if this field is deprecated.
     */
    final public boolean isDeprecated() {
        return this.deprecation != null || type.isDeprecated();
    }

    /**
     * Returns the owning model.
     */
    final public AdmModel getModel() {
        return this.model;
    }

    /**
     * Returns a copy if this field.
     */
    final public AdmField copy() {
        // The constructor rejects ids below 1, so a placeholder 1 is passed and the real id is set
        // next. Index and key flags are not carried over.
        AdmField fieldCopy = new AdmField(getModel(), getOriginModel(), getImportPath(), getName(), (short) 1, getType());
        fieldCopy.setId(getId());
        fieldCopy.setDocumentation(getDocumentation());
        fieldCopy.setSemanticType(getSemanticType());
        // This copies the effective deprecation, so one inherited from the type becomes the copy's
        // own.
        fieldCopy.setDeprecation(getDeprecation());
        if (this.length > 0) {
            // Only an explicit length is copied; one from the semantic type comes with it. Length
            // is set before pinning because setAsPinned() needs a string field's length to make
            // it fixed length.
            fieldCopy.setLength(this.length);
        }
        fieldCopy.setJsonName(getJsonName());
        fieldCopy.setRequired(isRequired());
        if (isPinned()) {
            fieldCopy.setAsPinned();
        }
        return fieldCopy;
    }

    final public String getNamespace() {
        return null == this.model ? null : this.model.getNamespace();
    }

    final public String getQualifiedName() {
        if (null == getNamespace()) {
            return getName();
        } else {
            // E.g. namespace "a.b" and name "qty" give "a.b.qty".
            return getNamespace() + "." + getName();
        }
    }

    final public AdmModel getOriginModel() {
        return this.originModel;
    }

    /**
     * Returns true if this element is imported from another {@link AdmModel}.
     */
    final public boolean isImported() {
        // Reference comparison: only a distinct originModel instance counts as imported.
        return model != originModel;
    }

    final public LinkedList<AdmModelImport> getImportPath() {
        return this.importPath;
    }

    @Override
    final public String toString() {
        return "AdmField [" + getNamespace() + "." + getName() + ", id: " + getId() + ", type: " + type.getFullName() + (null != semanticType ? "(Semantic Type: " + semanticType.getQualifiedName(model) + ")"
                : "") + ", embedded: " + isEmbedded() + ", length: " + getLength() + ", pinned=" + isPinned() + ", key=" + isKey() + "]";
    }

    @Override
    final public int hashCode() {
        // Combines the type hash and the qualified name hash, multiplying by 17 between them.
        int hash = type.hashCode();
        hash = (hash * 17) + getQualifiedName().hashCode();
        return hash;
    }

    @Override
    final public boolean equals(final Object other) {
        if (!(other instanceof AdmField)) {
            return false;
        }
        return equals((AdmField) other);
    }

    /**
     * equals(Object) delegates here once the argument is known to be an AdmField.
     */
    final public boolean equals(final AdmField other) {
        if (!getQualifiedName().equals(other.getQualifiedName())) {
            return false;
        }
        if (!type.getFullName().equals(other.type.getFullName())) {
            return false;
        }
        return true;
    }

    @Override
    final public int compareTo(final AdmField other) {
        if (other == this) {
            return 0;
        }
        // Same two keys as equals(), in the same order, so compareTo() returns 0 exactly when
        // equals() holds on these keys.
        int c = getQualifiedName().compareTo(other.getQualifiedName());
        if (c == 0) {
            c = type.getFullName().compareTo(other.type.getFullName());
        }
        return c;
    }

    private final AdmModel model;

    private AdmModel originModel;

    private LinkedList<AdmModelImport> importPath;

    private short id;

    private int index;

    private String jsonName;

    private int length;

    private boolean isKey;

    private boolean isUsedAsKey;

    private boolean isPinned;

    private boolean required;

    private AdmDocumentation documentation;

    private AdmDeprecation deprecation;

    private final String name;

    private final AdmType type;

    private AdmSemanticType semanticType;
}
