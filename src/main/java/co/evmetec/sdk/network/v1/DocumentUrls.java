/*
 * Holds the download URLs of a student profile's four documents, one per Gson-mapped field; a
 * missing key leaves its field null.
 */
package co.evmetec.sdk.network.v1;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * contains the student profile document url's
 */

public class DocumentUrls implements Serializable {
	@SerializedName("idDoc")
	public String idDoc;
	@SerializedName("academicDoc")
	public String academicDoc;
	@SerializedName("studentDoc")
	public String studentDoc;
	@SerializedName("ravKavDoc")
	public String ravKavDoc;

}
