/*
 * Empty Gson model type that serves as the element type of the component list in ClinicalDocument.
 */
package com.valdanix.ibb.api.models.myhealthevet.xml_json;

public class Component {
}
