/*
 * Gson-mapped record of a student's academic profile: personal details, the chosen university, the
 * profile being extended and the names of uploaded documents, each field bound to the JSON key of
 * the same name.
 */
package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * This class represents an academic profile.
 */

public class AcademicProfile implements Serializable {
	@SerializedName("firstName") public String firstName;
	@SerializedName("lastName") public String lastName;
	@SerializedName("birthDate") public String birthDate;
	@SerializedName("idNumber") public String idNumber;
	@SerializedName("academy") public University academy;
	/**
	 * Left at 0 when the JSON omits the key, since it is a primitive int.
	 */
	@SerializedName("profileIdToExtendId") public int profileIdToExtendId;
	@SerializedName("profileIdToExtendDate") public String profileIdToExtendDate;
	@SerializedName("idDocName") public String idDocName;
	@SerializedName("academicDocName") public String academicDocName;
	@SerializedName("studentDocName") public String studentDocName;
	@SerializedName("academicSchoolYear") public String academicSchoolYear;
	@SerializedName("ravKavDocName") public String ravKavDocName;
}
