/*
 * Holds a flat set of contact and configuration strings. These are two emergency values, an
 * emergency email, a backup value, two SMS templates, a consultation URL, and per-role groups of
 * email addresses, phone numbers and display names. Every field is a String and the class
 * implements Serializable, so the whole object can pass through Java serialization. Nothing is
 * validated or derived: each getter returns what its setter or the constructor stored, and any
 * field never set reads as null.
 */
package com.dranevel.assplus.object;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape. Adding, removing
 * or retyping fields changes that value, and instances serialized before the change then fail to
 * load with InvalidClassException.
 */
public class AspData implements Serializable {

    /**
     * Within each role group, fields pair by suffix, for example adminmail1 with adminphone1 and
     * adminphone2. The comm group has two mails and two phones, the coti and sante groups one of
     * each, and the ass group phones only.
     */
    private String urgence1, urgence2, srvbackup, smstemplate;
    private String rdvsmstemplate,urgencemail;
    private String commemail1, commemail2;
    private String commphone1, commphone2;
    private String cotiemail1, cotiphone1;
    private String santemail1, santephone1;
    private String adminmail1,adminphone1,adminphone2;
    private String admin2mail1,admin2phone1,admin2phone2;
    private String dirmail1, dirphone1,dirphone2;
    private String infomail1, infophone1,infophone2;
    private String techmail1, techphone1,techphone2;
    private String assphone1, assphone2;
    private String urlconsult;
    /**
     * Display names per role; the sante and ass groups have none, and namegest matches no contact
     * group in this class.
     */
    private String namegest,namecom1,namecom2,namecot,nameadmin1,nameadmin2,namedir,nameinfo,nametech;

    /**
     * Leaves every field null; values are then supplied one by one through the setters.
     */
    public  AspData ()
    {

    }
    /**
     * Sets only the two emergency values, the backup value and the SMS template. Every other
     * field, including the second template and the emergency email, stays null until its setter
     * runs.
     */
    public  AspData ( String pUrgence1, String pUrgence2, String pSrvbackup, String pSmstemplate)
    {
        urgence1=pUrgence1;urgence2=pUrgence2;
        srvbackup=pSrvbackup;smstemplate=pSmstemplate;
    }

    public String getUrgence1() {
        return urgence1;
    }

    public void setUrgence1(String str) {
        this.urgence1 = str;
    }

    public String getUrgence2() {
        return urgence2;
    }

    public void setUrgence2(String str) {
        this.urgence2 = str;
    }

    /**
     * The accessor name differs from the field urgencemail, so tools that map JavaBeans properties
     * by accessor see a property named urgenceEmail, not urgencemail.
     */
    public String getUrgenceEmail() {
        return urgencemail;
    }

    public void setUrgenceEmail(String str) {
        this.urgencemail = str;
    }
    public String getSrvbackup() {
        return srvbackup;
    }

    public void setSrvbackup(String str) {
        this.srvbackup = str;
    }

    /**
     * Because the name starts with two capitals, JavaBeans introspection keeps the property name
     * as SMSTemplate; the same holds for RDVSMSTemplate and URLConsultation.
     */
    public String getSMSTemplate() {
        return smstemplate;
    }

    public void setSMSTemplate(String str) {
        this.smstemplate = str;
    }

    /**
     * A second template kept apart from smstemplate; it is not set by the four-argument
     * constructor.
     */
    public String getRDVSMSTemplate() {
        return rdvsmstemplate;
    }

    public void setRDVSMSTemplate(String str) {
        this.rdvsmstemplate = str;
    }

    public String getCommemail1() {
        return commemail1;
    }

    public void setCommemail1(String str) {
        this.commemail1 = str;
    }
    public String getCommemail2() {
        return commemail2;
    }

    public void setCommemail2(String str) {
        this.commemail2 = str;
    }
    public String getCommphone1() {
        return commphone1;
    }

    public void setCommphone1(String str) {
        this.commphone1 = str;
    }
    public String getCommphone2() {
        return commphone2;
    }

    public void setCommphone2(String str) {
        this.commphone2 = str;
    }
    public String getCotiemail1() {
        return cotiemail1;
    }
    public void setCotiemail1(String str) {
        this.cotiemail1 = str;
    }

    public String getCotiphone1() {
        return cotiphone1;
    }

    public void setCotiphone1(String str) {
        this.cotiphone1 = str;
    }

    public String getSantemail1() {
        return santemail1;
    }

    public void setSantemail1(String str) {
        this.santemail1 = str;
    }

    public String getSantephone1() {
        return santephone1;
    }

    public void setSantephone1(String str) {
        this.santephone1 = str;
    }

    public String getAdminmail1() {
        return adminmail1;
    }

    public void setAdminmail1(String str) {
        this.adminmail1 = str;
    }
    public String getAdminphone1() {
        return adminphone1;
    }

    public void setAdminphone1(String str) {
        this.adminphone1 = str;
    }
    public String getAdminphone2() {
        return adminphone2;
    }

    public void setAdminphone2(String str) {
        this.adminphone2 = str;
    }

    /**
     * The admin2 group mirrors the admin group field for field, one mail and two phones, and is
     * stored independently.
     */
    public String getAdmin2mail1() {
        return admin2mail1;
    }

    public void setAdmin2mail1(String str) {
        this.admin2mail1 = str;
    }
    public String getAdmin2phone1() {
        return admin2phone1;
    }

    public void setAdmin2phone1(String str) {
        this.admin2phone1 = str;
    }
    public String getAdmin2phone2() {
        return admin2phone2;
    }

    public void setAdmin2phone2(String str) {
        this.admin2phone2 = str;
    }


    public String getDirmail1() {
        return dirmail1;
    }

    public void setDirmail1(String str) {
        this.dirmail1 = str;
    }
    public String getDirphone1() {
        return dirphone1;
    }

    public void setDirphone1(String str) {
        this.dirphone1 = str;
    }
    public String getDirphone2() {
        return dirphone2;
    }

    public void setDirphone2(String str) {
        this.dirphone2 = str;
    }

    public String getInfomail1() {
        return infomail1;
    }

    public void setInfomail1(String str) {
        this.infomail1 = str;
    }
    public String getInfophone1() {
        return infophone1;
    }

    public void setInfophone1(String str) {
        this.infophone1 = str;
    }
    public String getInfophone2() {
        return infophone2;
    }

    public void setInfophone2(String str) {
        this.infophone2 = str;
    }

    public String getTechmail1() {
        return techmail1;
    }

    public void setTechmail1(String str) {
        this.techmail1 = str;
    }
    public String getTechphone1() {
        return techphone1;
    }

    public void setTechphone1(String str) {
        this.techphone1 = str;
    }
    public String getTechphone2() {
        return techphone2;
    }

    public void setTechphone2(String str) {
        this.techphone2 = str;
    }

    /**
     * The ass group has two phones and no matching mail field.
     */
    public String getAssphone1() {
        return assphone1;
    }

    public void setAssphone1(String str) {
        this.assphone1 = str;
    }

    public String getAssphone2() {
        return assphone2;
    }

    public void setAssphone2(String str) {
        this.assphone2 = str;
    }

    /**
     * Returns the URL exactly as stored in urlconsult, with no format check.
     */
    public String getURLConsultation() {
        return urlconsult;
    }

    public void setURLConsultation(String str) {
        this.urlconsult = str;
    }




    public String getNamecom1() {
        return namecom1;
    }

    public void setNamecom1(String str) {
        this.namecom1 = str;
    }

    public String getNamecom2() {
        return namecom2;
    }

    public void setNamecom2(String str) {
        this.namecom2 = str;
    }

    public String getNamecot() {
        return namecot;
    }

    public void setNamecot(String str) {
        this.namecot = str;
    }

    /**
     * namegest is declared first among the name fields, but its accessors sit after namecot; order
     * here has no effect on serialization.
     */
    public String getNamegest() {
        return namegest;
    }

    public void setNamegest(String str) {
        this.namegest = str;
    }

    public String getNameadmin1() {
        return nameadmin1;
    }

    public void setNameadmin1(String str) {
        this.nameadmin1 = str;
    }

    public String getNameadmin2() {
        return nameadmin2;
    }

    public void setNameadmin2(String str) {
        this.nameadmin2 = str;
    }

    public String getNamedir() {
        return namedir;
    }

    public void setNamedir(String str) {
        this.namedir = str;
    }

    public String getNameinfo() {
        return nameinfo;
    }

    public void setNameinfo(String str) {
        this.nameinfo = str;
    }

    public String getNametech() {
        return nametech;
    }

    public void setNametech(String str) {
        this.nametech = str;
    }

}
