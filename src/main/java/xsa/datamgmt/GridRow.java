/*
 * Mutable holder for one grid entry: a String key with its raw byte form, a String value, a
 * partition number, and String templates, dependencies and id, all set by the constructor and each
 * replaceable through its setter. The package's comparators sort rows by key, value or partition.
 */
package xsa.datamgmt;

public class GridRow {
	private String key;
	/**
	 * The array is stored and returned as given, with no copy, so callers that change it change
	 * the row.
	 */
	private byte[] keyObject;
	private String value;
	private int partition;
	private String templates;
	private String dependencies;
	private String id;	
	
	public GridRow(String key, byte[] keyObject, String value,
			int partition, String templates, String dependencies, String id) {
		super();
		this.key = key;
		this.keyObject = keyObject;
		this.value = value;
		this.partition = partition;
		this.templates = templates;
		this.dependencies = dependencies;
		this.id = id;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public byte[] getKeyObject() {
		return keyObject;
	}
	public void setKeyObject(byte[] keyObject) {
		this.keyObject = keyObject;
	}
	public int getPartition() {
		return partition;
	}
	public void setPartition(int partition) {
		this.partition = partition;
	}
	public String getTemplates() {
		return templates;
	}
	public void setTemplates(String templates) {
		this.templates = templates;
	}
	public String getDependencies() {
		return dependencies;
	}
	public void setDependencies(String dependencies) {
		this.dependencies = dependencies;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
