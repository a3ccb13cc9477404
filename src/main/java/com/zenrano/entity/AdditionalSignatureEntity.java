/*
 * Holds an incident id, an additional signature name and a sync flag as strings, each defaulting
 * to empty and exposed through plain getters and setters; nothing here reads or writes storage.
 */
package com.zenrano.entity;

public class AdditionalSignatureEntity {
		public AdditionalSignatureEntity() {

		}

		private String incidentId = "";
		private String ad_signature_name = "";
		private String isSignSync = "";

		public String getIncidentId() {
			return incidentId;
		}

		public void setIncidentId(String incidentId) {
			this.incidentId = incidentId;
		}

		public String getAd_signature_name() {
			return ad_signature_name;
		}

		public void setAd_signature_name(String ad_signature_name) {
			this.ad_signature_name = ad_signature_name;
		}

		public String getIsSignSync() {
			return isSignSync;
		}

		public void setIsSignSync(String isSignSync) {
			this.isSignSync = isSignSync;
		}
}
