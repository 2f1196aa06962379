/*
 * Loads an HTML template from the class path into a jsoup document and lets callers set attributes
 * on selected div, img and a elements. It can also inject a CSS or JavaScript resource found next
 * to the template. The constructor must read some text for the document to exist, since every
 * later method reads dom. Further resources are resolved against the template's directory unless
 * they carry their own path, and html() serializes the edited document.
 */
package com.norvinex.adUnitJAR.utils;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/** Loads an HTML template from the class path and lets its DOM be edited. */
public class HtmlLoader {
	private static final String CLASS_TAG="HtmlLoader";
	String packagePath;
	String htmlFileName;
	Document dom;
	String css;
	String js;
	
	/**
	 * Template ctor, loading the HTML from the class path:
	 * @param htmlSourcePath: resource path of the HTML file
	 */
	public HtmlLoader(String htmlSourcePath) {
		// For a template at html/ad.html, packagePath becomes html and htmlFileName becomes
		// ad.html; packagePath is later used to find sibling resources.
		File f=new File(htmlSourcePath);
		packagePath = f.getParent();
		htmlFileName = f.getName();
		String htmlContent =  AFUtils.readFileAsString(HtmlLoader.class.getClassLoader().getResourceAsStream(htmlSourcePath), true);
		
		// dom is only parsed when text came back, so an empty read leaves it null.
		if (htmlContent.length()>0) {
			parseDOM(htmlContent);
		}
	}

	/**
	 * Parse the html. The result is saved in dom
	 * 
	 * @param html
	 *            the html source
	 */
	private void parseDOM(String html) {
		dom = Jsoup.parse(html);
	}

	

	/** 
	 * Helper to read a resource
	 * @param fileName: file name. 
	 * 					If just name, loading from package + file name
	 * 					If path + filename, loading the file name from the root
	 * @return the content
	 */
	private String readResourceAsString(String fileName) { return readResourceAsString (fileName,true);}
	private String readResourceAsString(String fileName, boolean lineByLine)
	{ 
		File f=new File(fileName);
		String pkgPath=f.getParent();
		// A bare name such as ad.css falls back to the template directory, giving html/ad.css; a
		// name such as css/x.css keeps its own directory and is read as css/x.css.
		if(pkgPath==null || pkgPath.length()==0) pkgPath=packagePath;
		String resourcePath= "";
		String name= f.getName();
		resourcePath= (pkgPath==null ? "" : pkgPath +"/") +name;
		return AFUtils.readFileAsString(HtmlLoader.class.getClassLoader().getResourceAsStream(resourcePath), lineByLine);

	}
	
	public class DomElts {
		Elements elts;
		public DomElts(Elements elts) { elts(elts);}
		public Elements elts() { return elts; }
		public void  elts(Elements elts) { this.elts=elts; }
		
		/**
		 * The argument goes inside the attribute brackets, so div("id=banner") selects
		 * div[id=banner]; the search always covers the whole document, not just the current
		 * elements.
		 */
		public DomElts div(String divIDStr) {return new DomElts( dom.select("div["+divIDStr+"]")); }
		public DomElts img(String imgIDStr) {return new DomElts( dom.select("img["+imgIDStr+"]")); }
		public DomElts a(String aIDStr) {return new DomElts( dom.select("a["+aIDStr+"]")); }
		public DomElts first(){return new DomElts(new Elements(elts.first())); }
		
		public void attr(String attrName,String attrVal) {elts.attr(attrName,attrVal);}
	
		
		
	}
	
	public DomElts div(String divIDStr) {return new DomElts( dom.select("div["+divIDStr+"]")); }
	public DomElts img(String imgIDStr) {return new DomElts( dom.select("img["+imgIDStr+"]")); }
	public DomElts a(String aIDStr) {return new DomElts( dom.select("a["+aIDStr+"]")); }
	
	public Document dom() { return dom; }
	
	public String html() { return toString();}
	
	public String toString() {
		// Output settings are applied again on each call: UTF-8 charset, an indent of three and
		// outline mode.
		Document.OutputSettings oset= new Document.OutputSettings();
		oset.charset("UTF-8").indentAmount(3).outline(true).prettyPrint();
		dom.outputSettings(oset);

		return dom.html();
	}
	
	/**
	 * Add style rule in <head>
	 * @param path
	 * @return
	 */
	public HtmlLoader addCSS(String path) {
		css = readResourceAsString(path);
		// Removing existing style elements first means repeated calls leave one style block
		// holding the latest CSS.
		dom.head().select("style").remove(); // Remove any existing entry
		dom.head().append("<style>"+css+"</style>");
		return this;
	}
	
	/** 
	 * Local directory + script code 
	 **/
	public HtmlLoader addJS(String path) {
		js = readResourceAsString(path);
		// Every script element inside body is removed, including any from the template, before the
		// new inline script is appended at the end of body.
		dom.select("body").select("script").remove();
		dom.select("body").append("<script type=\"text/javascript\">"+js+"</script>" );
		return this;
	}
	
}
