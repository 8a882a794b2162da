/*
 * Holds a JAXB-bound list of AlternativeInformation entries under the alternativeRoot element,
 * each entry read from and written to an alternative child element through direct field access.
 * One lazily created instance is shared through getInstance.
 */
package org.ixvanix.manager.core.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is maps all alternative images by supported version.
 * 
 */
@XmlRootElement(name = "alternativeRoot")
@XmlAccessorType(XmlAccessType.FIELD)
public class AlternativeRoot {
	@XmlElement(name = "alternative")
	private ArrayList<AlternativeInformation> alternatives = new ArrayList<AlternativeInformation>();

	private static AlternativeRoot alterRoot;

	private AlternativeRoot() {

	}

	public ArrayList<AlternativeInformation> getAlternatives() {
		return alternatives;
	}

	public void setAlternatives(ArrayList<AlternativeInformation> alternatives) {
		this.alternatives = alternatives;
	}

	/**
	 * Builds the instance on the first call and returns that same object afterwards, so a list set
	 * through setAlternatives is seen by every caller.
	 */
	public static AlternativeRoot getInstance() {
		if (alterRoot == null) {
			alterRoot = new AlternativeRoot();
		}
		return alterRoot;
	}

}
