package com.zenrano.entity;

import java.io.Serializable;

/**
 * A department an incident type belongs to, parsed from the type's JSON and written to
 * incidentTypeDept.
 */
public class IncidenceDepartmentEntity implements Serializable {

	private String department_id;
	private String department;

	public String getDepartment_id() {
		return department_id;
	}

	public void setDepartment_id(String department_id) {
		this.department_id = department_id;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}
}
