/*
 * Holds a lookup table from digit-string keys to two-letter lowercase country codes, built anew
 * for each instance by the constructor. Callers read it through getFlagCodeMap and look values up
 * by exact key with Map.get, which yields null for any key never put here. Several keys are put
 * more than once, and each key keeps only the value from its last put, so the order of the
 * constructor's calls decides what a shared key returns.
 */
package com.garlador.aviddev.util;

import java.util.HashMap;
import java.util.Map;

public class CountryCodeMap {
	/**
	 * Package-private and mutable; the getter hands out this same HashMap, so any change a caller
	 * makes through it is seen by every later lookup on this instance.
	 */
	Map<String, String> flagCodeMap = new HashMap<String, String>();
	
	/**
	 * HashMap.put replaces the value of an existing key, so moving a put above or below another
	 * with the same key changes what that key returns.
	 */
	public CountryCodeMap() {
	     
	     // Keys are matched as exact strings, so a lookup with a leading plus sign, leading zeros
	     // or spaces, such as "+93" or "093", finds nothing and returns null.
	     flagCodeMap.put("93","af");
	     flagCodeMap.put("355","al");
	     flagCodeMap.put("213","dz");
	     flagCodeMap.put("376","ad");
	     flagCodeMap.put("244","ao");
	     
	     flagCodeMap.put("672","aq");
	     flagCodeMap.put("54","ar");
	     flagCodeMap.put("374","am");
	     flagCodeMap.put("297","aw");
	     
	     flagCodeMap.put("43","at");
	     flagCodeMap.put("994","az");
	     flagCodeMap.put("973","bh");
	     flagCodeMap.put("880","bd");
	     
	     flagCodeMap.put("375","by");
	     flagCodeMap.put("32","be");
	     flagCodeMap.put("501","bz");
	     flagCodeMap.put("229","bj");
	     
	     flagCodeMap.put("975","bt");
	     flagCodeMap.put("591","bo");
	     flagCodeMap.put("387","ba");
	     flagCodeMap.put("267","bw");
	     flagCodeMap.put("55","br");
	     
	     flagCodeMap.put("673","bn");
	     flagCodeMap.put("359","bg");
	     flagCodeMap.put("226","bf");
	     flagCodeMap.put("95","mm");
	     flagCodeMap.put("257","bi");
	     
	     flagCodeMap.put("855","kh");
	     flagCodeMap.put("237","cm");
	     // Key "1" is put again for "pr" and then "us" further down, so get("1") returns "us" and
	     // "ca" cannot be reached through this key.
	     flagCodeMap.put("1","ca");
	     flagCodeMap.put("238","cv");
	     
	     flagCodeMap.put("236","cf");
	     flagCodeMap.put("235","td");
	     flagCodeMap.put("56","cl");
	     flagCodeMap.put("86","cn");
	     // Key "61" is put again for "cc" and finally "au", so lookups of "61" return "au".
	     flagCodeMap.put("61","cx");
	     
	     flagCodeMap.put("61","cc");
	     flagCodeMap.put("61","au");
	     flagCodeMap.put("57","co");
	     flagCodeMap.put("269","km");
	     flagCodeMap.put("242","cg");
	     flagCodeMap.put("243","cd");
	     
	     flagCodeMap.put("682","ck");
	     flagCodeMap.put("506","cr");
	     flagCodeMap.put("385","hr");
	     flagCodeMap.put("53","cu");
	     
	     flagCodeMap.put("357","cy");
	     flagCodeMap.put("420","cz");
	     flagCodeMap.put("45","dk");
	     flagCodeMap.put("253","dj");
	     
	     flagCodeMap.put("670","tl");
	     flagCodeMap.put("593","ec");
	     flagCodeMap.put("20","eg");
	     flagCodeMap.put("503","sv");
	     flagCodeMap.put("240","gq");
	     
	     flagCodeMap.put("291","er");
	     flagCodeMap.put("372","ee");
	     flagCodeMap.put("251","et");
	     flagCodeMap.put("500","fk");
	     flagCodeMap.put("298","fo");
	     
	     flagCodeMap.put("679","fj");
	     flagCodeMap.put("358","fi");
	     flagCodeMap.put("33","fr");
	     flagCodeMap.put("689","pf");
	     flagCodeMap.put("241","ga");
	     
	     flagCodeMap.put("220","gm");
	     flagCodeMap.put("995","ge");
	     flagCodeMap.put("49","de");
	     flagCodeMap.put("233","gh");
	     flagCodeMap.put("350","gi");
	     
	     flagCodeMap.put("30","gr");
	     flagCodeMap.put("299","gl");
	     
	     flagCodeMap.put("502","gt");
	     flagCodeMap.put("224","gn");
	     flagCodeMap.put("245","gw");
	     flagCodeMap.put("592","gy");
	     flagCodeMap.put("509","ht");
	     
	     flagCodeMap.put("504","hn");
	     flagCodeMap.put("852","hk");
	     flagCodeMap.put("36","hu");
	     flagCodeMap.put("91","in");
	     flagCodeMap.put("62","id");
	     
	     flagCodeMap.put("98","ir");
	     flagCodeMap.put("964","iq");
	     flagCodeMap.put("353","ie");
	     // Key "44" is put again later for "gb", which replaces "im".
	     flagCodeMap.put("44","im");
	     flagCodeMap.put("972","il");
	     
	     flagCodeMap.put("225","ci"); 
	     
	     flagCodeMap.put("81","jp");
	     flagCodeMap.put("962","jo");
	     // Key "7" is put again later for "ru", which replaces "kz".
	     flagCodeMap.put("7","kz");
	     flagCodeMap.put("254","ke");
	     flagCodeMap.put("686","ki");
	     
	     flagCodeMap.put("965","kw");
	     flagCodeMap.put("996","kg");
	     flagCodeMap.put("856","la");
	     flagCodeMap.put("371","lv");
	     flagCodeMap.put("961","lb");
	     
	     flagCodeMap.put("266","ls");
	     flagCodeMap.put("231","lr");
	     flagCodeMap.put("218","ly");
	     flagCodeMap.put("423","li");
	     flagCodeMap.put("370","lt");
	     
	     flagCodeMap.put("352","lu");
	     flagCodeMap.put("853","mo");
	     flagCodeMap.put("389","mk");
	     flagCodeMap.put("261","mg");
	     flagCodeMap.put("265","mw");
	     
	     flagCodeMap.put("60","my");
	     flagCodeMap.put("960","mv");
	     flagCodeMap.put("223","ml");
	     flagCodeMap.put("356","mt");
	     flagCodeMap.put("692","mh");
	     
	     flagCodeMap.put("222","mr");
	     flagCodeMap.put("230","mu");
	     flagCodeMap.put("262","yt");
	     flagCodeMap.put("52","mx");
	     flagCodeMap.put("691","fm");
	     
	     flagCodeMap.put("373","md");
	     flagCodeMap.put("377","mc");
	     flagCodeMap.put("976","mn");
	     flagCodeMap.put("382","me");
	     flagCodeMap.put("212","ma"); 
	     
	     flagCodeMap.put("258","mz");
	     flagCodeMap.put("264","na");
	     flagCodeMap.put("674","nr");
	     flagCodeMap.put("977","np");
	     flagCodeMap.put("31","nl");
	     
	     flagCodeMap.put("687","nc");
	     flagCodeMap.put("64","nz");
	     flagCodeMap.put("505","ni");
	     flagCodeMap.put("227","ne");
	     flagCodeMap.put("234","ng");
	     
	     flagCodeMap.put("683","nu");
	     flagCodeMap.put("850","kp");
	     
	     flagCodeMap.put("47","no");
	     flagCodeMap.put("968","om");
	     flagCodeMap.put("92","pk");
	     flagCodeMap.put("680","pw");
	     flagCodeMap.put("507","pa");
	     
	     flagCodeMap.put("675","pg");
	     flagCodeMap.put("595","py");
	     flagCodeMap.put("51","pe");
	     flagCodeMap.put("63","ph");
	     flagCodeMap.put("870","pn");
	     
	     flagCodeMap.put("48","pl");
	     flagCodeMap.put("351","pt");
	     // Second of three puts of key "1"; it replaces "ca" and is itself replaced by "us".
	     flagCodeMap.put("1","pr");
	     flagCodeMap.put("974","qa");
	     flagCodeMap.put("40","ro");
	     
	     // Overwrites the "kz" value stored under key "7" earlier.
	     flagCodeMap.put("7","ru");
	     flagCodeMap.put("250","rw");
	     flagCodeMap.put("590","bl");
	     
	     flagCodeMap.put("685","ws");
	     flagCodeMap.put("378","sm");
	     flagCodeMap.put("239","st");
	     flagCodeMap.put("966","sa");
	     flagCodeMap.put("221","sn");
	     
	     flagCodeMap.put("381","rs");
	     flagCodeMap.put("248","sc");
	     flagCodeMap.put("232","sl");
	     flagCodeMap.put("65","sg");
	     flagCodeMap.put("421","sk");
	     
	     flagCodeMap.put("386","si");
	     flagCodeMap.put("677","sb");
	     flagCodeMap.put("252","so");
	     flagCodeMap.put("27","za");
	     flagCodeMap.put("82","kr");
	     
	     flagCodeMap.put("34","es");
	     flagCodeMap.put("94","lk");
	     flagCodeMap.put("290","sh");
	     flagCodeMap.put("508","pm");
	     flagCodeMap.put("249","sd");
	     flagCodeMap.put("597","sr");
	     
	     flagCodeMap.put("268","sz");
	     flagCodeMap.put("46","se");
	     flagCodeMap.put("41","ch");
	     flagCodeMap.put("963","sy");
	     flagCodeMap.put("886","tw");
	     
	     flagCodeMap.put("992","tj");
	     flagCodeMap.put("255","tz");
	     flagCodeMap.put("66","th");
	     flagCodeMap.put("228","tg");
	     flagCodeMap.put("690","tk");
	     
	     flagCodeMap.put("676","to");
	     flagCodeMap.put("216","tn");
	     flagCodeMap.put("90","tr");
	     flagCodeMap.put("993","tm");
	     
	     flagCodeMap.put("688","tv");
	     flagCodeMap.put("971","ae");
	     flagCodeMap.put("256","ug");
	     // Overwrites "im" under key "44", so get("44") returns "gb".
	     flagCodeMap.put("44","gb");
	     flagCodeMap.put("380","ua");
	     
	     flagCodeMap.put("598","uy");
	     // Last put of key "1", so this is the value every lookup of "1" returns.
	     flagCodeMap.put("1","us");
	     flagCodeMap.put("998","uz");
	     flagCodeMap.put("678","vu");
	     // Key "39" is put again just below for "it", which replaces "va".
	     flagCodeMap.put("39","va");
	     flagCodeMap.put("39","it");
	     flagCodeMap.put("58","ve");
	     
	     flagCodeMap.put("84","vn");
	     flagCodeMap.put("681","wf");
	     flagCodeMap.put("967","ye");
	     flagCodeMap.put("260","zm");
	     
	     // No puts follow, so the table is complete once the constructor returns, unless a caller
	     // later changes it through the getter or replaces it through the setter.
	     flagCodeMap.put("263","zw");
		
	}
	
	
	/**
	 * Returns the field itself, so put or remove on the result edits this instance's table
	 * directly.
	 */
	public Map<String,String> getFlagCodeMap() {
		return flagCodeMap;
	}

	/**
	 * Replaces the whole table, dropping the constructor's entries for this instance; passing null
	 * makes getFlagCodeMap return null, and a get on that result throws NullPointerException.
	 */
	public void setFlagCodeMap(Map<String,String> flagCodeMap) {
		this.flagCodeMap = flagCodeMap;
	}

}
