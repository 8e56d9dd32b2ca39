/*
 * Choose block where only the first when with a true test renders its body.
 */
package com.telvefen.jsp.tags.logic;

public class ChooseOneTag extends ChooseTagBase {

}
