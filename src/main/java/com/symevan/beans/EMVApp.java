/*
 * Empty class that XStream maps to the XML element named app.
 */
package com.symevan.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("app")
public class EMVApp {
}
