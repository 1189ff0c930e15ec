/*
 * Hands its name, result set number and row limit to the enclosing cfstoredproc's addResult when
 * its start tag runs, and fails when no cfstoredproc encloses it.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * cfprocresult: names the query variable that receives one result set (1 = the first) of the
 * enclosing cfstoredproc, at most maxrows rows of it.
 */
public class ProcresultTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfprocresult");

    private String name;
    /**
     * When the attributes are left out, the tag asks for the first result set with maxrows -1;
     * release puts both back so a reused instance does not keep the last values.
     */
    private int resultset = 1;
    private int maxrows = -1;

    protected Permission getPermission() {
        return tp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setResultset(int resultset) {
        this.resultset = resultset;
    }

    public void setMaxrows(int maxrows) {
        this.maxrows = maxrows;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        StoredprocTag proc = (StoredprocTag) findAncestorWithClass(this, StoredprocTag.class);
        // The ancestor search passes through any tags in between, so this fails only when no
        // cfstoredproc is above it at all.
        if (proc == null) {
            throw new ProcResultOutsideStoredProcException();
        }
        proc.addResult(name, resultset, maxrows);
        return SKIP_BODY;
    }

    public void release() {
        name = null;
        resultset = 1;
        maxrows = -1;
        super.release();
    }

    public static class ProcResultOutsideStoredProcException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }
}
