/*
 * Holds one version of a data filter as an Entity keyed by ObjectEntityKey. It has plain fields
 * for its identity, its texts, the class to read and four dates, plus a version rule and the rule
 * and parameter collections. The constructor builds both collections around this instance, and
 * only getters expose them, so a filter keeps the same two collection objects for its whole life.
 * Equality comes from Entity, so the key decides it and no field declared here does.
 */
package com.ec.revn.frmw.entity.extract;

import com.ec.revn.frmw.entity.Entity;
import com.ec.revn.frmw.entity.ecClass.ObjectEntityKey;

import java.util.Date;

/**
 * A data filter version: which class to read, under which rules, parameters and version rule.
 * The rules and parameters belong to this instance and accept only children created for it.
 */
public class DataFilter extends Entity<ObjectEntityKey> {

	private String objectID;
	private String code;
	private String name;
	private String description;
	private String classToRead;
	private Date objectStartDate;
	private Date objectEndDate;
	private Date daytime;
	private Date endDate;
	private VersionRule versionRule;
	private RuleCollection rules;
	private ParameterCollection parameters;

	/**
	 * Creates both collections before any field is set and hands each of them this instance as its
	 * owner.
	 */
	public DataFilter() {
		rules = new RuleCollection(this);
		parameters = new ParameterCollection(this);
	}

	public String getObjectID() {
		return objectID;
	}

	public void setObjectID(String objectID) {
		this.objectID = objectID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getClassToRead() {
		return classToRead;
	}

	public void setClassToRead(String classToRead) {
		this.classToRead = classToRead;
	}

	public Date getObjectStartDate() {
		return objectStartDate;
	}

	public void setObjectStartDate(Date objectStartDate) {
		this.objectStartDate = objectStartDate;
	}

	public Date getObjectEndDate() {
		return objectEndDate;
	}

	public void setObjectEndDate(Date objectEndDate) {
		this.objectEndDate = objectEndDate;
	}

	public Date getDaytime() {
		return daytime;
	}

	public void setDaytime(Date daytime) {
		this.daytime = daytime;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public VersionRule getVersionRule() {
		return versionRule;
	}

	/**
	 * Stored as given, null included; nothing here checks it against the rules or parameters.
	 */
	public void setVersionRule(VersionRule versionRule) {
		this.versionRule = versionRule;
	}

	public RuleCollection getRules() {
		return rules;
	}

	public ParameterCollection getParameters() {
		return parameters;
	}
}
