/*
 * Empty subclass exposing MainActivity under the name Main.
 */
package com.solrarel.deadahead;

public class Main extends MainActivity {}
