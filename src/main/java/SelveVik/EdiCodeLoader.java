/*
 * Fills a caller-supplied StringListConstraint with code and description pairs for one named code
 * list of an EDI standard. loadCodes picks one of three private loaders from an integer id. Each
 * loader compares the list name against fixed literals in an if/else chain and then calls addEntry
 * once per code, in a fixed order written into the source. The only state involved is the codes
 * object the caller passes in: nothing here creates, clears or reads it, so the caller owns it and
 * decides whether it starts empty. An unmatched id, an empty name, or a name that no branch
 * matches returns without adding anything.
 */
package SelveVik;

/**
 * The class has only static methods and no fields, so no state carries over between calls. The
 * same id and list name always produce the same addEntry calls in the same order. The caller can
 * therefore call loadCodes on a fresh constraint at any time without setting anything up first.
 */
public class EdiCodeLoader {

	/**
	 * Loads the code values for the supplied EDI system code id and list name.
	 */
    public static void loadCodes(int systemCodeId, StringListConstraint codes, String listName) {
        // Dispatch uses the raw int alone. For example, loadCodes(1, codes, "Test indicator")
        // reaches case 1, enters the EDIFACT loader, and that loader's Test indicator branch adds
        // four entries, "1" through "4". The same name with id 0 goes to the X12 loader, which has
        // no branch for that name, so codes is left exactly as it was. The list name is only
        // checked inside the loader the id selects.
        switch (systemCodeId) {
            // Only ids 0, 1 and 5 have cases, so the accepted values are not a contiguous range.
            // Changing a case label changes which table a stored id selects. Adding a new standard
            // means adding a case here and a loader below.
            case 0: // X12
                // listName is passed on unchanged. The empty-name check lives in each loader
                // rather than here, so the loader alone decides what an empty or unmatched name
                // does.
                loadX12Codes(codes, listName);
                // This break matters. Without it Java would fall through into case 1, and a name
                // that also exists in the EDIFACT tables would get those entries added after the
                // X12 ones.
                break;
            case 1: // EDIFACT
                // A list name is only meaningful together with its id. "Syntax version number",
                // for instance, exists only in the EDIFACT loader, so it adds entries only when
                // the id is 1.
                loadEdifactCodes(codes, listName);
                // This break stops fall-through into the HL7 case, which would otherwise run for
                // every EDIFACT request too. Nothing would break visibly unless a name existed in
                // both tables.
                break;
            case 5: // HL7
                // HL7 uses id 5, not 2, so the ids in between land in the default branch below and
                // produce no entries.
                loadHl7Codes(codes, listName);
                // This is the last case before default. Default does nothing, so falling through
                // here would change nothing, but the break keeps the cases uniform if another one
                // is appended.
                break;
            // Every id other than 0, 1 and 5 ends here, including negative values and 2, 3 and 4.
            // The codes object gets no call, and the caller gets no error or other signal that
            // nothing was loaded.
            default:
                // do nothing
                break;
        }
    }
    
    /**
     * Loads the named X12 code list.
     */
    private static void loadX12Codes(StringListConstraint codes, String listName) {
        // This guard returns before any literal comparison when StringUtils2.isEmpty reports the
        // name empty, so codes receives no addEntry calls. Callers cannot tell this case apart
        // from an unknown name, because both leave codes untouched and return nothing.
        if (StringUtils2.isEmpty(listName)) {
            // do nothing
            return;
        }
        // The branches form one if/else-if chain, so the first literal that matches wins and at
        // most one list is loaded per call. The name must match the literal as equalsNullSafe
        // compares it, including spaces and capital letters as written. A name that matches none
        // of the literals skips every branch and adds nothing.
        if (StringUtils2.equalsNullSafe(listName, "Authorization Information Qualifier")) {
            // Arguments go in the order code, then description. Codes are kept as strings, so the
            // leading zero in "00" survives. Parsing these codes to a number would merge "00" and
            // "0" and drop the fixed two-character width.
            codes.addEntry("00", "No Authorization Information Present (No Meaningful Information in I02)");
            codes.addEntry("01", "UCS Communications ID");
            codes.addEntry("02", "EDX Communications ID");
            codes.addEntry("03", "Additional Data Identification");
            codes.addEntry("04", "Rail Communications ID");
            codes.addEntry("05", "Department of Defense (DoD) Communication Identifier");
            codes.addEntry("06", "United States Federal Government Communication Identifier");
            codes.addEntry("07", "Truck Communications ID");
            // This is the ninth and last entry of the branch, codes "00" through "08" in order.
            // Control then leaves the if/else chain, and the method returns without checking any
            // other list name.
            codes.addEntry("08", "Ocean Communications ID");
        } else if (StringUtils2.equalsNullSafe(listName, "Interchange ID Qualifier")) {
            // Interchange ID Qualifier codes are two characters. The calls put the numeric codes
            // first, in rising order, and the letter codes after them. A caller that needs a
            // different display order has to sort, because addEntry is simply called in source
            // order.
            codes.addEntry("01", "Duns (Dun & Bradstreet)");
            codes.addEntry("02", "SCAC (Standard Carrier Alpha Code)");
            codes.addEntry("03", "FMC (Federal Maritime Commission)");
            codes.addEntry("04", "IATA (International Air Transport Association)");
            codes.addEntry("07", "Global Location Number (GLN)");
            codes.addEntry("08", "UCC EDI Communications ID (Comm ID)");
            codes.addEntry("09", "X.121 (CCITT)");
            codes.addEntry("10", "Department of Defense (DoD) Activity Address Code");
            codes.addEntry("11", "DEA (Drug Enforcement Administration)");
            codes.addEntry("12", "Phone (Telephone Companies)");
            // Descriptions are passed verbatim, punctuation included, so this one is far longer
            // than its neighbours. Any width limit or truncation belongs to whoever displays the
            // entries, because nothing here shortens text.
            codes.addEntry("13", "UCS Code (The UCS Code is a Code Used for UCS Transmissions; it includes the Area Code and Telephone Number of a Modem; it Does Not Include Punctuation, Blanks or Access Code)");
            codes.addEntry("14", "Duns Plus Suffix");
            codes.addEntry("15", "Petroleum Accountants Society of Canada Company Code");
            codes.addEntry("16", "Duns Number With 4-Character Suffix");
            codes.addEntry("17", "American Bankers Association (ABA) Transit Routing Number (Including Check Digit, 9 Digit)");
            codes.addEntry("18", "Association of American Railroads (AAR) Standard Distribution Code");
            codes.addEntry("19", "EDI Council of Australia (EDICA) Communications ID Number (COMM ID)");
            codes.addEntry("20", "Health Industry Number (HIN)");
            // Some descriptions spell out an acronym after a comma or a word such as "or"; the
            // text is kept as written, so matching on a description needs the exact string rather
            // than the acronym alone.
            codes.addEntry("21", "Integrated Postsecondary Education Data System, or (IPEDS)");
            codes.addEntry("22", "Federal Interagency Commission on Education, or FICE");
            codes.addEntry("23", "National Center for Education Statistics Common Core of Data 12-Digit Number for Pre-K-Grade 12 Institutes, or NCES");
            codes.addEntry("24", "The College Board's Admission Testing Program 4-Digit Code of Postsecondary Institutes, or ATP");
            codes.addEntry("25", "ACT, Inc. 4-Digit Code of Postsecondary Institutions.");
            codes.addEntry("26", "Statistics of Canada List of Postsecondary Institutions");
            codes.addEntry("27", "Carrier Identification Number as assigned by Centers for Medicare & Medicaid Services (CMS)");
            codes.addEntry("28", "Fiscal Intermediary Identification Number as assigned by Centers for Medicare & Medicaid Services (CMS)");
            codes.addEntry("29", "Medicare Provider and Supplier Identification Number as assigned by Centers for Medicare & Medicaid Services (CMS)");
            codes.addEntry("30", "U.S. Federal Tax Identification Number");
            codes.addEntry("31", "Jurisdiction Identification Number Plus 4 as assigned by the International Association of Industrial Accident Boards and Commissions (IAIABC)");
            codes.addEntry("32", "U.S. Federal Employer Identification Number (FEIN)");
            codes.addEntry("33", "National Association of Insurance Commissioners Company Code (NAIC)");
            codes.addEntry("34", "Medicaid Provider and Supplier Identification Number as assigned by individual State Medicaid Agencies in conjunction with Centers for Medicare & Medicaid Services (CMS)");
            codes.addEntry("35", "Statistics Canada Canadian College Student Information System Institution Codes");
            codes.addEntry("36", "Statistics Canada University Student Information System Institution Codes");
            codes.addEntry("37", "Society of Property Information Compilers and Analysts");
            codes.addEntry("38", "The College Board and ACT, Inc. 6-Digit Code List of Secondary Institutions");
            // The letter codes start here. "AM" also appears in the Functional Identifier Code
            // list with a different meaning. The two never collide in one call, because only one
            // branch of the chain runs for a given list name.
            codes.addEntry("AM", "Association Mexicana del Codigo de Producto (AMECOP) Communication ID");
            codes.addEntry("NR", "National Retail Merchants Association (NRMA) - Assigned");
            codes.addEntry("SA", "User Identification Number as assigned by the Safety and Fitness Electronic Records (SAFER) System");
            codes.addEntry("SN", "Standard Address Number");
            // "ZZ" closes this list. Its description marks a value agreed between the parties
            // rather than a registry. It is an ordinary entry here and gets no special treatment
            // in this method.
            codes.addEntry("ZZ", "Mutually Defined");
        } else if (StringUtils2.equalsNullSafe(listName, "Interchange Control Version Number Code")) {
            // The control version codes are five-character digit strings in rising order.
            // According to their descriptions, a code ending in 00 names an ANSI-issued standard
            // and the codes that follow it name later review-board approvals, until the next 00
            // code.
            codes.addEntry("00200", "ASC X12 Standards Issued by ANSI in 1987");
            codes.addEntry("00201", "Draft Standards for Trial Use Approved by ASC X12 Through August 1988");
            codes.addEntry("00204", "Draft Standards for Trial Use Approved by ASC X12 Through May 1989");
            codes.addEntry("00300", "ASC X12 Standards Issued by ANSI in 1992");
            codes.addEntry("00301", "Draft Standards for Trial Use Approved for Publication by ASC X12 Procedures Review Board Through October 1990");
            codes.addEntry("00302", "Draft Standards for Trial Use Approved for Publication by ASC X12 Procedures Review Board Through October 1991");
            codes.addEntry("00303", "Draft Standards for Trial Use Approved for Publication by ASC X12 Procedures Review Board Through October 1992");
            codes.addEntry("00304", "Draft Standards for Trial Use Approved for Publication by ASC X12 Procedures Review Board through October 1993");
            codes.addEntry("00305", "Draft Standards for Trial Use Approved for Publication by ASC X12 Procedures Review Board through October 1994");
            codes.addEntry("00306", "Draft Standards for Trial Use Approved for Publication by ASC X12 Procedures Review Board through October 1995");
            codes.addEntry("00307", "Draft Standards for Trial Use Approved for Publication by ASC X12 Procedures Review Board through October 1996");
            // A new group begins here, again headed by an ANSI-issued code. Entries keep strictly
            // rising code order within each group and across groups.
            codes.addEntry("00400", "ASC X12 Standards Issued by ANSI in 1997");
            codes.addEntry("00401", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 1997");
            codes.addEntry("00402", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 1998");
            codes.addEntry("00403", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 1999");
            codes.addEntry("00404", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2000");
            codes.addEntry("00405", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2001");
            codes.addEntry("00406", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2002");
            // The pattern repeats for the next group. Each base code ending in 00 comes first,
            // followed by its numbered review-board releases.
            codes.addEntry("00500", "ASC X12 Standards Issued by ANSI in 2003");
            codes.addEntry("00501", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2003");
            codes.addEntry("00502", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2004");
            codes.addEntry("00503", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2005");
            codes.addEntry("00504", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2006");
            codes.addEntry("00505", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2007");
            // This is the last group in this list. A code such as "00606" is not among these
            // entries, so it would not be offered by any constraint filled from this branch.
            codes.addEntry("00600", "ASC X12 Standards Issued by ANSI in 2008");
            codes.addEntry("00601", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2008");
            codes.addEntry("00602", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2009");
            codes.addEntry("00603", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2010");
            codes.addEntry("00604", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2011");
            // This is the final control version entry. The branch ends here and the chain exits
            // without testing the remaining literals.
            codes.addEntry("00605", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2012");
        } else if (StringUtils2.equalsNullSafe(listName, "Interchange Usage Indicator Code")) {
            // The usage indicator uses single-letter codes, and there are three of them. The same
            // letters as codes in other lists mean something different, so the list name is the
            // only thing that tells them apart.
            codes.addEntry("I", "Information");
            codes.addEntry("P", "Production Data");
            codes.addEntry("T", "Test Data");
        } else if (StringUtils2.equalsNullSafe(listName, "Functional Identifier Code")) {
            // Functional identifier codes are two characters, called in character order of the
            // code. The number in parentheses at the end of each description is part of the text
            // only. Nothing here parses it, so finding the code for a transaction set number would
            // mean scanning these description strings.
            codes.addEntry("AA", "Account Analysis (822)");
            codes.addEntry("AB", "Logistics Service Request (219)");
            codes.addEntry("AC", "Associated Data (102)");
            codes.addEntry("AD", "Individual Life, Annuity and Disability Application (267)");
            codes.addEntry("AE", "Premium Audit Request and Return (187)");
            codes.addEntry("AF", "Application for Admission to Educational Institutions (189)");
            codes.addEntry("AG", "Application Advice (824)");
            codes.addEntry("AH", "Logistics Service Response (220)");
            codes.addEntry("AI", "Automotive Inspection Detail (928)");
            codes.addEntry("AK", "Student Educational Record (Transcript) Acknowledgment (131)");
            codes.addEntry("AL", "Set Cancellation (998)");
            codes.addEntry("AM", "Item Information Request (893)");
            codes.addEntry("AN", "Return Merchandise Authorization and Notification (180)");
            codes.addEntry("AO", "Income or Asset Offset (521)");
            codes.addEntry("AP", "Abandoned Property Filings (103)");
            codes.addEntry("AQ", "Customs Manifest (309)");
            codes.addEntry("AR", "Warehouse Stock Transfer Shipment Advice (943)");
            codes.addEntry("AS", "Transportation Appointment Schedule Information (163)");
            codes.addEntry("AT", "Animal Toxicological Data (249)");
            codes.addEntry("AU", "Customs Status Information (350)");
            codes.addEntry("AV", "Customs Carrier General Order Status (352)");
            codes.addEntry("AW", "Warehouse Inventory Adjustment Advice (947)");
            codes.addEntry("AX", "Customs Events Advisory Details (353)");
            codes.addEntry("AY", "Customs Automated Manifest Archive Status (354)");
            codes.addEntry("AZ", "Customs Acceptance/Rejection (355)");
            codes.addEntry("BA", "Customs Permit to Transfer Request (356)");
            codes.addEntry("BB", "Customs In-Bond Information (357)");
            codes.addEntry("BC", "Business Credit Report (155)");
            codes.addEntry("BD", "Customs Consist Information (358)");
            codes.addEntry("BE", "Benefit Enrollment and Maintenance (834)");
            codes.addEntry("BF", "Business Entity Filings (105)");
            codes.addEntry("BG", "Customs Customer Profile Management (359)");
            codes.addEntry("BL", "Motor Carrier Bill of Lading (211)");
            codes.addEntry("BS", "Shipment and Billing Notice (857)");
            codes.addEntry("CA", "Purchase Order Change Acknowledgment/Request - Seller Initiated (865)");
            codes.addEntry("CB", "Unemployment Insurance Tax Claim or Charge Information (153)");
            codes.addEntry("CC", "Clauses and Provisions (504)");
            codes.addEntry("CD", "Credit/Debit Adjustment (812)");
            codes.addEntry("CE", "Cartage Work Assignment (222)");
            // Some descriptions name more than one transaction set, joined by "and" or commas. A
            // code still maps to a single description string, so a one-to-one link between codes
            // and set numbers cannot be assumed.
            codes.addEntry("CF", "Corporate Financial Adjustment Information (844 and 849)");
            codes.addEntry("CH", "Car Handling Information (420)");
            codes.addEntry("CI", "Consolidated Service Invoice/Statement (811)");
            codes.addEntry("CJ", "Manufacturer Coupon Family Code Structure (877)");
            codes.addEntry("CK", "Manufacturer Coupon Redemption Detail (881)");
            codes.addEntry("CL", "Election Campaign and Lobbyist Reporting (113)");
            codes.addEntry("CM", "Component Parts Content (871)");
            codes.addEntry("CN", "Coupon Notification (887)");
            codes.addEntry("CO", "Cooperative Advertising Agreements (290)");
            codes.addEntry("CP", "Electronic Proposal Information (251, 805)");
            codes.addEntry("CQ", "Commodity Movement Services Response (874)");
            codes.addEntry("CR", "Rail Carhire Settlements (414)");
            codes.addEntry("CS", "Cryptographic Service Message (815)");
            codes.addEntry("CT", "Application Control Totals (831)");
            codes.addEntry("CU", "Commodity Movement Services (873)");
            codes.addEntry("CV", "Commercial Vehicle Safety and Credentials Information Exchange (285)");
            codes.addEntry("CW", "Educational Institution Record (133)");
            // "D3" to "D5" come before "DA" because a digit sorts before a letter in character
            // order, which is the order these calls follow.
            codes.addEntry("D3", "Contract Completion Status (567)");
            codes.addEntry("D4", "Contract Abstract (561, 890)");
            codes.addEntry("D5", "Contract Payment Management Report (568)");
            codes.addEntry("DA", "Debit Authorization (828)");
            codes.addEntry("DD", "Shipment Delivery Discrepancy Information (854)");
            codes.addEntry("DF", "Market Development Fund Allocation (883)");
            codes.addEntry("DI", "Dealer Information (128)");
            codes.addEntry("DM", "Equipment Order (422)");
            codes.addEntry("DS", "Data Status Tracking (242)");
            codes.addEntry("DX", "Direct Exchange Delivery and Return Information (894, 895)");
            codes.addEntry("EC", "Educational Course Inventory (188)");
            codes.addEntry("ED", "Student Educational Record (Transcript) (130)");
            codes.addEntry("EI", "Railroad Equipment Inquiry or Advice (456)");
            codes.addEntry("EN", "Equipment Inspection (228)");
            codes.addEntry("EO", "Transportation Equipment Registration (603)");
            codes.addEntry("EP", "Environmental Compliance Reporting (179)");
            codes.addEntry("ER", "Revenue Receipts Statement (170)");
            codes.addEntry("ES", "Notice of Employment Status (540)");
            codes.addEntry("EV", "Railroad Event Report (451)");
            codes.addEntry("EX", "Excavation Communication (620)");
            // "FA" is the code whose description covers the acknowledgment sets. Like every other
            // entry it is added only when this whole list is requested by name.
            codes.addEntry("FA", "Functional or Implementation Acknowledgment Transaction Sets (997, 999)");
            codes.addEntry("FB", "Freight Invoice (859)");
            codes.addEntry("FC", "Court and Law Enforcement Information (175, 176)");
            codes.addEntry("FG", "Motor Carrier Loading and Route Guide (217)");
            codes.addEntry("FR", "Financial Reporting (821, 827)");
            codes.addEntry("FT", "File Transfer (996)");
            codes.addEntry("GC", "Damage Claim Transaction Sets (920, 924, 925, 926)");
            codes.addEntry("GE", "General Request, Response or Confirmation (814)");
            codes.addEntry("GF", "Response to a Load Tender (990)");
            codes.addEntry("GL", "Intermodal Group Loading Plan (715)");
            codes.addEntry("GP", "Grocery Products Invoice (880)");
            codes.addEntry("GR", "Statistical Government Information (152)");
            codes.addEntry("GT", "Grant or Assistance Application (194)");
            codes.addEntry("HB", "Eligibility, Coverage or Benefit Information (271)");
            codes.addEntry("HC", "Health Care Claim (837)");
            codes.addEntry("HI", "Health Care Services Review Information (278)");
            codes.addEntry("HN", "Health Care Information Status Notification (277)");
            codes.addEntry("HP", "Health Care Claim Payment/Advice (835)");
            codes.addEntry("HR", "Health Care Claim Status Request (276)");
            codes.addEntry("HS", "Eligibility, Coverage or Benefit Inquiry (270)");
            codes.addEntry("HU", "Human Resource Information (132)");
            codes.addEntry("HV", "Health Care Benefit Coordination Verification (269)");
            codes.addEntry("IA", "Air Freight Details and Invoice (110, 980)");
            codes.addEntry("IB", "Inventory Inquiry/Advice (846)");
            codes.addEntry("IC", "Rail Advance Interchange Consist (418)");
            codes.addEntry("ID", "Insurance/Annuity Application Status (273)");
            codes.addEntry("IE", "Insurance Producer Administration (252)");
            codes.addEntry("IF", "Individual Insurance Policy and Client Information (111)");
            codes.addEntry("IG", "Direct Store Delivery Summary Information (882)");
            codes.addEntry("IH", "Commercial Vehicle Safety Reports (284)");
            codes.addEntry("IJ", "Report of Injury, Illness or Incident (148)");
            codes.addEntry("IM", "Motor Carrier Freight Details and Invoice (210, 980)");
            codes.addEntry("IN", "Invoice Information (810)");
            codes.addEntry("IO", "Ocean Shipment Billing Details (310, 312, 980)");
            codes.addEntry("IR", "Rail Carrier Freight Details and Invoice (410, 980)");
            codes.addEntry("IS", "Estimated Time of Arrival and Car Scheduling (421)");
            codes.addEntry("JB", "Joint Interest Billing and Operating Expense Statement (819)");
            codes.addEntry("KM", "Commercial Vehicle Credentials (286)");
            codes.addEntry("LA", "Federal Communications Commission (FCC) License Application (195)");
            codes.addEntry("LB", "Lockbox (823)");
            codes.addEntry("LI", "Locomotive Information (436)");
            codes.addEntry("LN", "Property and Casualty Loss Notification (272)");
            codes.addEntry("LR", "Logistics Reassignment (536)");
            codes.addEntry("LS", "Asset Schedule (851)");
            codes.addEntry("LT", "Student Loan Transfer and Status Verification (144)");
            codes.addEntry("MA", "Motor Carrier Summary Freight Bill Manifest (224)");
            codes.addEntry("MC", "Request for Motor Carrier Rate Proposal (107)");
            codes.addEntry("MD", "Department of Defense Inventory Management (527)");
            // The longest parenthesised lists appear in entries like this one. The description
            // argument has no length rule in this method; the string is handed to addEntry whole.
            codes.addEntry("ME", "Mortgage Origination (198, 200, 201, 245, 261, 262, 263, 833, 872)");
            codes.addEntry("MF", "Market Development Fund Settlement (884)");
            codes.addEntry("MG", "Mortgage Servicing Transaction Sets (203, 206, 259, 260, 264, 266)");
            codes.addEntry("MH", "Motor Carrier Rate Proposal (106)");
            codes.addEntry("MI", "Motor Carrier Shipment Status Inquiry (213)");
            codes.addEntry("MJ", "Secondary Mortgage Market Loan Delivery (202)");
            codes.addEntry("MK", "Response to a Motor Carrier Rate Proposal (108)");
            codes.addEntry("MM", "Medical Event Reporting (500)");
            codes.addEntry("MN", "Mortgage Note (205)");
            codes.addEntry("MO", "Maintenance Service Order (650)");
            codes.addEntry("MP", "Motion Picture Booking Confirmation (159)");
            codes.addEntry("MQ", "Consolidators Freight Bill and Invoice (223)");
            codes.addEntry("MR", "Multilevel Railcar Load Details (125)");
            codes.addEntry("MS", "Material Safety Data Sheet (848)");
            codes.addEntry("MT", "Electronic Form Structure (868)");
            codes.addEntry("MV", "Material Obligation Validation (517)");
            codes.addEntry("MW", "Rail Waybill Response (427)");
            codes.addEntry("MX", "Material Claim (847)");
            codes.addEntry("MY", "Response to a Cartage Work Assignment (225)");
            codes.addEntry("MZ", "Motor Carrier Package Status (240)");
            codes.addEntry("NC", "Nonconformance Report (842)");
            codes.addEntry("NL", "Name and Address Lists (101)");
            codes.addEntry("NP", "Notice of Power of Attorney (157)");
            // "NR" also appears in the Interchange ID Qualifier list with a different description.
            // The lists are loaded by separate branches, so they never mix in one call.
            codes.addEntry("NR", "Secured Receipt or Acknowledgment (993)");
            codes.addEntry("NT", "Notice of Tax Adjustment or Assessment (149)");
            codes.addEntry("OC", "Cargo Insurance Advice of Shipment (362)");
            codes.addEntry("OG", "Order Group - Grocery (875, 876)");
            codes.addEntry("OR", "Organizational Relationships (816)");
            codes.addEntry("OW", "Warehouse Shipping Order (940)");
            codes.addEntry("PA", "Price Authorization Acknowledgment/Status (845)");
            codes.addEntry("PB", "Railroad Parameter Trace Registration (455)");
            codes.addEntry("PC", "Purchase Order Change Request - Buyer Initiated (860)");
            codes.addEntry("PD", "Product Activity Data (852)");
            codes.addEntry("PE", "Periodic Compensation (256)");
            codes.addEntry("PF", "Annuity Activity (268)");
            codes.addEntry("PG", "Insurance Plan Description (100)");
            codes.addEntry("PH", "Pricing History (503)");
            codes.addEntry("PI", "Patient Information (275)");
            codes.addEntry("PJ", "Project Schedule Reporting (806)");
            codes.addEntry("PK", "Project Cost Reporting (839) and Contractor Cost Data Reporting (196)");
            codes.addEntry("PL", "Railroad Problem Log Inquiry or Advice (452)");
            codes.addEntry("PN", "Product Source Information (244)");
            codes.addEntry("PO", "Purchase Order (850)");
            codes.addEntry("PQ", "Property Damage Report (112)");
            codes.addEntry("PR", "Purchase Order Acknowledgment (855)");
            codes.addEntry("PS", "Planning Schedule with Release Capability (830)");
            codes.addEntry("PT", "Product Transfer and Resale Report (867)");
            codes.addEntry("PU", "Motor Carrier Shipment Pickup Notification (216)");
            codes.addEntry("PV", "Purchase Order Shipment Management Document (250)");
            codes.addEntry("PW", "Healthcare Provider Information (274)");
            codes.addEntry("PY", "Payment Cancellation Request (829)");
            codes.addEntry("QG", "Product Information (878, 879, 888, 889, 896)");
            codes.addEntry("QM", "Transportation Carrier Shipment Status Message (214)");
            codes.addEntry("QO", "Ocean Shipment Status Information (313, 315)");
            codes.addEntry("RA", "Payment Order/Remittance Advice (820)");
            codes.addEntry("RB", "Railroad Clearance (470)");
            codes.addEntry("RC", "Receiving Advice/Acceptance Certificate (861)");
            codes.addEntry("RD", "Royalty Regulatory Report (185)");
            codes.addEntry("RE", "Warehouse Stock Receipt Advice (944)");
            codes.addEntry("RF", "Request for Routing Instructions (753)");
            codes.addEntry("RG", "Routing Instructions (754)");
            codes.addEntry("RH", "Railroad Reciprocal Switch File (433)");
            codes.addEntry("RI", "Routing and Carrier Instruction (853)");
            codes.addEntry("RJ", "Railroad Mark Register Update Activity (434)");
            codes.addEntry("RK", "Standard Transportation Commodity Code Master (435)");
            codes.addEntry("RL", "Rail Industrial Switch List (423)");
            codes.addEntry("RM", "Railroad Station Master File (431)");
            codes.addEntry("RN", "Requisition Transaction (511)");
            codes.addEntry("RO", "Ocean Booking Information (300, 301, 303)");
            codes.addEntry("RP", "Commission Sales Report (818)");
            codes.addEntry("RQ", "Request for Quotation (840) and Procurement Notices (836)");
            codes.addEntry("RR", "Response to Request For Quotation (843)");
            codes.addEntry("RS", "Order Status Information (869, 870)");
            codes.addEntry("RT", "Report of Test Results (863)");
            codes.addEntry("RU", "Railroad Retirement Activity (429)");
            codes.addEntry("RV", "Railroad Junctions and Interchanges Activity (437)");
            codes.addEntry("RW", "Rail Revenue Waybill (426)");
            codes.addEntry("RX", "Rail Deprescription (432)");
            codes.addEntry("RY", "Request for Student Educational Record (Transcript) (146)");
            codes.addEntry("RZ", "Response to Request for Student Educational Record (Transcript) (147)");
            // "SA" and "SN" also appear as interchange qualifiers earlier. Their meaning here
            // comes from this branch alone, because the list name selects which set of entries is
            // added.
            codes.addEntry("SA", "Air Shipment Information (104)");
            codes.addEntry("SB", "Rail Carrier Services Settlement (424)");
            codes.addEntry("SC", "Price/Sales Catalog (832)");
            codes.addEntry("SD", "Student Loan Pre-Claims and Claims (191)");
            codes.addEntry("SE", "Shipper's Export Declaration (601)");
            // This description repeats text that appears under another code earlier in this list.
            // Descriptions are not unique keys, so a caller that maps a description back to a code
            // may find more than one candidate.
            codes.addEntry("SF", "Customs Manifest (309)");
            codes.addEntry("SH", "Ship Notice/Manifest (856)");
            codes.addEntry("SI", "Shipment Information (858)");
            codes.addEntry("SJ", "Transportation Automatic Equipment Identification (160)");
            codes.addEntry("SL", "Student Aid Origination Record (135, 139)");
            codes.addEntry("SM", "Motor Carrier Load Tender (204)");
            codes.addEntry("SN", "Rail Route File Maintenance (475)");
            codes.addEntry("SO", "Ocean Shipment Information (304, 311, 317, 319, 322, 323, 324, 325, 326, 361)");
            codes.addEntry("SP", "Specifications/Technical Information (841)");
            codes.addEntry("SQ", "Production Sequence (866)");
            codes.addEntry("SR", "Rail Carrier Shipment Information (404, 419)");
            codes.addEntry("SS", "Shipping Schedule (862)");
            codes.addEntry("ST", "Railroad Service Commitment Advice (453)");
            codes.addEntry("SU", "Account Assignment/Inquiry and Service/Status (248)");
            codes.addEntry("SV", "Student Enrollment Verification (190)");
            codes.addEntry("SW", "Warehouse Shipping Advice (945)");
            codes.addEntry("TA", "Electronic Filing of Tax Return Data Acknowledgment (151)");
            codes.addEntry("TB", "Trailer or Container Repair Billing (412)");
            codes.addEntry("TD", "Trading Partner Profile (838)");
            codes.addEntry("TE", "Tax or Fee Exemption Certification (283)");
            codes.addEntry("TF", "Electronic Filing of Tax Return Data (813)");
            codes.addEntry("TI", "Tax Information Exchange (826)");
            codes.addEntry("TJ", "Tax Jurisdiction Sourcing (158)");
            codes.addEntry("TM", "Motor Carrier Delivery Trailer Manifest (212)");
            codes.addEntry("TN", "Tax Rate Notification (150)");
            codes.addEntry("TO", "Real Estate Title Services (197, 199, 265, 485, 486)");
            codes.addEntry("TP", "Rail Rate Transactions (460, 463, 466, 468, 485, 486, 490, 492, 494)");
            codes.addEntry("TR", "Train Sheet (161)");
            codes.addEntry("TT", "Educational Testing and Prospect Request and Report (138)");
            codes.addEntry("TU", "Trailer Usage Report (227)");
            codes.addEntry("TX", "Text Message (864)");
            codes.addEntry("UA", "Retail Account Characteristics (885)");
            codes.addEntry("UB", "Customer Call Reporting (886)");
            codes.addEntry("UC", "Secured Interest Filing (154)");
            codes.addEntry("UD", "Deduction Research Report (891)");
            codes.addEntry("UI", "Underwriting Information Services (255)");
            codes.addEntry("UP", "Motor Carrier Pickup Manifest (215)");
            codes.addEntry("UW", "Insurance Underwriting Requirements Reporting (186)");
            codes.addEntry("VA", "Vehicle Application Advice (126)");
            codes.addEntry("VB", "Vehicle Baying Order (127)");
            codes.addEntry("VC", "Vehicle Shipping Order (120)");
            codes.addEntry("VD", "Vehicle Damage (124)");
            codes.addEntry("VE", "Vessel Content Details (109)");
            codes.addEntry("VH", "Vehicle Carrier Rate Update (129)");
            codes.addEntry("VI", "Voter Registration Information (280)");
            codes.addEntry("VS", "Vehicle Service (121)");
            codes.addEntry("WA", "Product Service Transaction Sets (140, 141, 142, 143)");
            codes.addEntry("WB", "Rail Carrier Waybill Interchange (417)");
            codes.addEntry("WG", "Vendor Performance Review (501)");
            codes.addEntry("WI", "Wage Determination (288)");
            codes.addEntry("WL", "Well Information (625)");
            codes.addEntry("WR", "Shipment Weights (440)");
            // This is the last functional identifier entry. Every call for this list name adds the
            // full set in one go; there is no way to request a subset.
            codes.addEntry("WT", "Rail Waybill Request (425)");
        } else if (StringUtils2.equalsNullSafe(listName, "Responsible Agency Code")) {
            // Only two agency codes are defined, each a single letter. This is one of the shortest
            // lists in the X12 branch.
            codes.addEntry("T", "Transportation Data Coordinating Committee (TDCC)");
            codes.addEntry("X", "Accredited Standards Committee X12");
        } else if (StringUtils2.equalsNullSafe(listName, "Version / Release / Industry Identifier Code")) {
            // Version / Release / Industry Identifier codes start with six digits. Some carry a
            // suffix, so their lengths run from 6 up to 12 characters: "004010X061A1" has 12. A
            // field that assumes six characters would truncate the suffixed codes.
            codes.addEntry("001000", "ASC X12 Standards Approved by ANSI in 1983");
            codes.addEntry("002000", "ASC X12 Standards Approved by ANSI in 1986");
            codes.addEntry("002001", "Draft Standards Approved by ASC X12 in November 1987");
            codes.addEntry("002002", "Draft Standards Approved by ASC X12 through February 1988");
            codes.addEntry("002003", "Draft Standards Approved by ASC X12 through August 1988");
            codes.addEntry("002031", "Draft Standards Approved by ASC X12 through February 1989");
            codes.addEntry("002040", "Draft Standards Approved by ASC X12 through May 1989");
            codes.addEntry("002041", "Draft Standards Approved by ASC X12 through October 1989");
            codes.addEntry("002042", "Draft Standards Approved by ASC X12 through February 1990");
            codes.addEntry("003000", "ASC X12 Standards Approved by ANSI in 1992");
            codes.addEntry("003010", "Draft Standards Approved by ASC X12 through June 1990");
            // A suffixed variant is placed right after its base code ("003010" then "003010VICS"),
            // because a longer string with the same prefix sorts after the shorter one in
            // character order.
            codes.addEntry("003010VICS", "Voluntary Inter-industry Commerce Standard 003010VICS");
            codes.addEntry("003011", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through February 1991");
            codes.addEntry("003012", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through June 1991");
            codes.addEntry("003020", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through October 1991");
            codes.addEntry("003020VICS", "Voluntary Inter-industry Commerce Standard 003020VICS");
            codes.addEntry("003021", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through February 1992");
            codes.addEntry("003022", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through June 1992");
            codes.addEntry("003030", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through October 1992");
            codes.addEntry("003031", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through February 1993");
            codes.addEntry("003032", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through June 1993");
            codes.addEntry("003040", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through October 1993");
            // Where one base code has several suffixes, "UCS" comes before "VICS" because the
            // suffixes are also in character order.
            codes.addEntry("003040UCS", "Uniform Communication Standard 003040UCS");
            codes.addEntry("003040VICS", "Voluntary Inter-industry Commerce Standard 003040VICS");
            codes.addEntry("003041", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through February 1994");
            codes.addEntry("003042", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through June 1994");
            codes.addEntry("003050", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through October 1994");
            codes.addEntry("003050VICS", "Voluntary Inter-industry Commerce Standard 003050VICS");
            codes.addEntry("003051", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through February 1995");
            codes.addEntry("003052", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through June 1995");
            codes.addEntry("003060", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through October 1995");
            codes.addEntry("003061", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through February 1996");
            codes.addEntry("003062", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through June 1996");
            codes.addEntry("003070", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through October 1996");
            codes.addEntry("003071", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through February 1997");
            codes.addEntry("003072", "Draft Standards Approved for Publication by ASC X12 Procedures Review Board through June 1997");
            codes.addEntry("004000", "ASC X12 Standards Approved by ANSI in 1997");
            codes.addEntry("004010", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 1997");
            // The health care variants of this base code start here. Their descriptions only
            // repeat the code with a short prefix, so the code string is the meaningful part.
            codes.addEntry("004010A1", "HIPAA Health Care 004010A1");
            codes.addEntry("004010UCS", "Uniform Communication Standard 004010UCS");
            codes.addEntry("004010VICS", "Voluntary Inter-industry Commerce Standard 004010VICS");
            codes.addEntry("004010X061A1", "HIPAA Health Care 004010X061A1");
            codes.addEntry("004010X070", "HIPAA Health Care 004010X070");
            codes.addEntry("004010X091A1", "HIPAA Health Care 004010X091A1");
            codes.addEntry("004010X092A1", "HIPAA Health Care 004010X092A1");
            codes.addEntry("004010X093A1", "HIPAA Health Care 004010X093A1");
            codes.addEntry("004010X094A1", "HIPAA Health Care 004010X094A1");
            codes.addEntry("004010X095A1", "HIPAA Health Care 004010X095A1");
            codes.addEntry("004010X096A1", "HIPAA Health Care 004010X096A1");
            codes.addEntry("004010X097A1", "HIPAA Health Care 004010X097A1");
            codes.addEntry("004010X098A1", "HIPAA Health Care 004010X098A1");
            codes.addEntry("004010XXXC", "HIPAA Health Care 004010XXXC");
            codes.addEntry("004011", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 1998");
            codes.addEntry("004012", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 1998");
            codes.addEntry("004020", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 1998");
            codes.addEntry("004021", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 1999");
            codes.addEntry("004022", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 1999");
            codes.addEntry("004030", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 1999");
            codes.addEntry("004030UCS", "Voluntary Inter-industry Commerce Standard 00403UCS");
            codes.addEntry("004030VICS", "Voluntary Inter-industry Commerce Standard 004030VICS");
            codes.addEntry("004031", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2000");
            codes.addEntry("004032", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2000");
            codes.addEntry("004040", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2000");
            codes.addEntry("004041", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2001");
            codes.addEntry("004042", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2001");
            codes.addEntry("004050", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2001");
            codes.addEntry("004050VICS", "Voluntary Inter-industry Commerce Standard 004050VICS");
            codes.addEntry("004051", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2002");
            codes.addEntry("004052", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2002");
            codes.addEntry("004060", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2002");
            codes.addEntry("004061", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2003");
            codes.addEntry("004062", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2003");
            // The next base group begins here. As before, the ANSI-approved code ending in 000
            // leads, and the review-board codes that end in other digits follow it.
            codes.addEntry("005000", "ASC X12 Standards Approved by ANSI in 2003");
            codes.addEntry("005010", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2003");
            codes.addEntry("005010UCS", "Uniform Communication Standard 005010UCS");
            codes.addEntry("005010VICS", "Voluntary Inter-industry Commerce Standard 005010VICS");
            // The X-suffixed codes in this group run in rising order of the digits after X, and
            // each sits before "005011". The character after "005010" is "X", which sorts after
            // "1", yet these calls still place the suffixed codes first, under their base code. So
            // the whole list is not in strict character order.
            codes.addEntry("005010X186", "HIPAA Health Care 005010X186");
            codes.addEntry("005010X187", "HIPAA Health Care 005010X187");
            codes.addEntry("005010X210", "HIPAA Health Care 005010X210");
            codes.addEntry("005010X211", "HIPAA Health Care 005010X211");
            codes.addEntry("005010X212", "HIPAA Health Care 005010X212");
            codes.addEntry("005010X213", "HIPAA Health Care 005010X213");
            codes.addEntry("005010X214", "HIPAA Health Care 005010X214");
            codes.addEntry("005010X215", "HIPAA Health Care 005010X215");
            codes.addEntry("005010X216", "HIPAA Health Care 005010X216");
            codes.addEntry("005010X217", "HIPAA Health Care 005010X217");
            codes.addEntry("005010X218", "HIPAA Health Care 005010X218");
            codes.addEntry("005010X220A1", "HIPAA Health Care 005010X220A1");
            codes.addEntry("005010X221A1", "HIPAA Health Care 005010X221A1");
            codes.addEntry("005010X222A1", "HIPAA Health Care 005010X222A1");
            codes.addEntry("005010X223A2", "HIPAA Health Care 005010X223A2");
            codes.addEntry("005010X223A2", "HIPAA Health Care 005010X223A2");
            codes.addEntry("005010X224A2", "HIPAA Health Care 005010X224A2");
            codes.addEntry("005010X225A2", "HIPAA Health Care 005010X225A2");
            codes.addEntry("005010X231", "HIPAA Health Care 005010X231");
            codes.addEntry("005010X231A1", "HIPAA Health Care 005010X231A1");
            codes.addEntry("005010X279A1", "HIPAA Health Care 005010X279A1");
            codes.addEntry("005010X299", "HIPAA Health Care 005010X299");
            codes.addEntry("005010X306", "HIPAA Health Care 005010X306");
            codes.addEntry("005010X307", "HIPAA Health Care 005010X307");
            codes.addEntry("005011", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2004");
            codes.addEntry("005012", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2004");
            codes.addEntry("005020", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2004");
            codes.addEntry("005021", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2005");
            codes.addEntry("005022", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2005");
            codes.addEntry("005030", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2005");
            codes.addEntry("005031", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2006");
            codes.addEntry("005032", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2006");
            codes.addEntry("005040", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2006");
            codes.addEntry("005041", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2007");
            codes.addEntry("005042", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2007");
            codes.addEntry("005050", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2007");
            codes.addEntry("005051", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2008");
            codes.addEntry("005052", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2008");
            // The group structure continues unchanged: a code ending in 000, then releases
            // numbered 010, 011 and 012 and upward.
            codes.addEntry("006000", "ASC X12 Standards Approved by ANSI in 2008");
            codes.addEntry("006010", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2008");
            codes.addEntry("006011", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2009");
            codes.addEntry("006012", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2009");
            codes.addEntry("006020", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2009");
            codes.addEntry("006021", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2010");
            codes.addEntry("006022", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2010");
            codes.addEntry("006030", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2010");
            codes.addEntry("006031", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2011");
            codes.addEntry("006032", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2011");
            codes.addEntry("006040", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2011");
            codes.addEntry("006041", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2012");
            codes.addEntry("006042", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2012");
            codes.addEntry("006050", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2012");
            codes.addEntry("006051", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2013");
            codes.addEntry("006052", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2013");
            codes.addEntry("007000", "ASC X12 Standards Approved by ANSI in 2013");
            codes.addEntry("007010", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2013");
            codes.addEntry("007011", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2014");
            codes.addEntry("007012", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2014");
            codes.addEntry("007020", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2014");
            codes.addEntry("007021", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2015");
            codes.addEntry("007022", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2015");
            codes.addEntry("007030", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2015");
            codes.addEntry("007031", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2016");
            codes.addEntry("007032", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2016");
            codes.addEntry("007040", "Standards Approved for Publication by ASC X12 Procedures Review Board through October 2016");
            codes.addEntry("007041", "Standards Approved for Publication by ASC X12 Procedures Review Board through February 2017");
            codes.addEntry("007042", "Standards Approved for Publication by ASC X12 Procedures Review Board through June 2017");
            // From here on the released codes step by ten in the last two digits ("007050",
            // "007060") with no 1 or 2 variants between them. The entries simply follow that
            // pattern as written.
            codes.addEntry("007050", "Standards Approved for Publication by ASC X12 Procedures Review Board through December 2017");
            codes.addEntry("007060", "Standards Approved for Publication by ASC X12 Procedures Review Board through December 2018");
            codes.addEntry("008000", "ASC X12 Standards Approved by ANSI in 2020");
            codes.addEntry("008010", "Standards Approved for Publication by ASC X12 Procedures Review Board through December 2019");
            codes.addEntry("008020", "Standards Approved for Publication by ASC X12 Procedures Review Board through December 2020");
            // This is the last entry, and the X12 loader returns after it. A code newer than this
            // one is not offered unless a line is added here.
            codes.addEntry("008030", "Standards Approved for Publication by ASC X12 Procedures Review Board through December 2021");
        }
    }

    /**
     * Loads the named EDIFACT code list.
     */
    private static void loadEdifactCodes(StringListConstraint codes, String listName) {
        // This is the same empty-name guard as in the X12 loader. It returns before any comparison
        // and leaves codes untouched.
        if (StringUtils2.isEmpty(listName)) {
            // do nothing
            return;
        }
        // The EDIFACT list names use sentence case and commas, as in "Character encoding, coded".
        // They are compared as written, so the X12-style capitalisation of a similar name would
        // not match.
        if (StringUtils2.equalsNullSafe(listName, "Character encoding, coded")) {
            // Codes here are digit strings "1" to "8" plus "ZZZ". The same short codes such as "1"
            // recur in several EDIFACT lists below with unrelated meanings, so a code is only
            // meaningful together with the list name that loaded it.
            codes.addEntry("1", "ASCII 7 bit");
            codes.addEntry("2", "ASCII 8 bit");
            codes.addEntry("3", "Code page 500 (EBCDIC Multinational No. 5)");
            codes.addEntry("4", "Code page 850 (IBM PC Multinational)");
            codes.addEntry("5", "UCS-2");
            codes.addEntry("6", "UCS-4");
            codes.addEntry("7", "UTF-8");
            codes.addEntry("8", "UTF-16");
            codes.addEntry("ZZZ", "Mutually agreed");
        } else if (StringUtils2.equalsNullSafe(listName, "Syntax identifier")) {
            // The syntax identifiers are four-letter strings sharing the "UNO" prefix. The fourth
            // letter distinguishes the level, and the calls run in letter order.
            codes.addEntry("UNOA", "UN/ECE level A");
            codes.addEntry("UNOB", "UN/ECE level B");
            codes.addEntry("UNOC", "UN/ECE level C");
            codes.addEntry("UNOD", "UN/ECE level D");
            codes.addEntry("UNOE", "UN/ECE level E");
            codes.addEntry("UNOF", "UN/ECE level F");
            codes.addEntry("UNOG", "UN/ECE level G");
            codes.addEntry("UNOH", "UN/ECE level H");
            codes.addEntry("UNOI", "UN/ECE level I");
            codes.addEntry("UNOJ", "UN/ECE level J");
            codes.addEntry("UNOK", "UN/ECE level K");
            codes.addEntry("UNOX", "UN/ECE level X");
            codes.addEntry("UNOY", "UN/ECE level Y");
        } else if (StringUtils2.equalsNullSafe(listName, "Syntax version number")) {
            // Version numbers are stored as strings "1" through "4", not as ints. Comparing them
            // as text works here only because each is a single character.
            codes.addEntry("1", "Version 1");
            codes.addEntry("2", "Version 2");
            codes.addEntry("3", "Version 3");
            codes.addEntry("4", "Version 4");
        } else if (StringUtils2.equalsNullSafe(listName, "Identification code qualifier")) {
            // The calls follow character order of the code strings, not numeric order. So "103"
            // comes before "12", and "4" comes after "34". A caller that shows these entries in
            // numeric order has to sort them itself.
            codes.addEntry("1", "DUNS (Data Universal Numbering System)");
            codes.addEntry("103", "TW, Trade-van");
            codes.addEntry("12", "Telephone number");
            codes.addEntry("128", "CH, BCNR (Swiss Clearing Bank Number)");
            codes.addEntry("129", "CH, BPI (Swiss Business Partner Identification)");
            codes.addEntry("14", "EAN International");
            codes.addEntry("144", "US, DoDAAC (Department of Defense Activity Address Code)");
            codes.addEntry("145", "FR, DGCP (Direction Generale de la Comptabilite Publique)");
            codes.addEntry("146", "FR, DGI (Direction Generale des Impots)");
            codes.addEntry("147", "JP, JIPDEC/ECPC (Japan Information Processing Development Corporation / Electronic Commerce Promotion Center)");
            codes.addEntry("148", "ITU (International Telecommunications Union) Data Network Identification Code (DNIC)");
            codes.addEntry("18", "AIAG (Automotive Industry Action Group)");
            codes.addEntry("22", "INSEE (Institut National de la Statistique et des Etudes Economiques) - SIREN");
            codes.addEntry("30", "ISO 6523: Organization identification");
            codes.addEntry("31", "DIN (Deutsches Institut fuer Normung)");
            codes.addEntry("33", "BfA (Bundesversicherungsanstalt fuer Angestellte)");
            codes.addEntry("34", "National Statistical Agency");
            // "4" is placed after "34" and before "5" because it is compared character by
            // character, which illustrates the text ordering used throughout this branch.
            codes.addEntry("4", "IATA (International Air Transport Association)");
            codes.addEntry("5", "INSEE (Institut National de la Statistique et des Etudes Economiques) - SIRET");
            codes.addEntry("51", "GEIS (General Electric Information Services)");
            codes.addEntry("52", "INS (IBM Network Services)");
            codes.addEntry("53", "Datenzentrale des Einzelhandels");
            codes.addEntry("54", "Bundesverband der Deutschen Baustoffhaendler");
            codes.addEntry("55", "Bank identifier code");
            codes.addEntry("57", "KTNet (Korea Trade Network Services)");
            codes.addEntry("58", "UPU (Universal Postal Union)");
            codes.addEntry("59", "ODETTE (Organization for Data Exchange through Tele-Transmission in Europe)");
            codes.addEntry("61", "SCAC (Standard Carrier Alpha Code)");
            codes.addEntry("63", "ECA (Electronic Commerce Australia)");
            codes.addEntry("65", "TELEBOX 400 (Deutsche Telekom)");
            codes.addEntry("8", "UCC Communications ID (Uniform Code Council Communications Identifier)");
            codes.addEntry("80", "NHS (National Health Service)");
            codes.addEntry("82", "Statens Teleforvaltning");
            codes.addEntry("84", "Athens Chamber of Commerce");
            codes.addEntry("85", "Swiss Chamber of Commerce");
            codes.addEntry("86", "US Council for International Business");
            codes.addEntry("87", "National Federation of Chambers of Commerce and Industry");
            codes.addEntry("89", "Association of British Chambers of Commerce");
            codes.addEntry("9", "DUNS (Data Universal Numbering System) with 4 digit suffix");
            codes.addEntry("90", "SITA (Societe Internationale de Telecommunications Aeronautiques)");
            codes.addEntry("91", "Assigned by seller or seller's agent");
            codes.addEntry("92", "Assigned by buyer or buyer's agent");
            // After the digit codes come the codes that start with a letter, "Z01" and "ZZZ",
            // which is consistent with digits sorting before letters.
            codes.addEntry("Z01", "Vehicle registration number");
            codes.addEntry("ZZZ", "Mutually defined");
        } else if (StringUtils2.equalsNullSafe(listName, "Recipient reference/password qualifier")) {
            // The list has two entries, and the codes are doubled letters. The second marks a
            // password qualifier. Only the description is stored here; no value is checked.
            codes.addEntry("AA", "Reference");
            codes.addEntry("BB", "Password");
        } else if (StringUtils2.equalsNullSafe(listName, "Processing priority code")) {
            // This list has a single entry. A caller gets a one-element list, which is different
            // from the empty result of an unmatched name.
            codes.addEntry("A", "Highest priority");
        } else if (StringUtils2.equalsNullSafe(listName, "Acknowledgement request")) {
            // The two codes "1" and "2" also appear in the test indicator list below with other
            // meanings, and the list name alone selects which descriptions are added.
            codes.addEntry("1", "Acknowledgement requested");
            codes.addEntry("2", "Indication of receipt");
        } else if (StringUtils2.equalsNullSafe(listName, "Test indicator")) {
            // The four test indicator codes are added in numeric order, which here matches
            // character order because each code is one digit.
            codes.addEntry("1", "Interchange is a test");
            codes.addEntry("2", "Syntax only test");
            codes.addEntry("3", "Echo request");
            codes.addEntry("4", "Echo response");
        } else if (StringUtils2.equalsNullSafe(listName, "Controlling agency, coded")) {
            // Controlling agency codes are two letters, called in alphabetical order. That is why
            // "CC" follows the "A" codes, and why "UN" comes last even though many agencies
            // precede it.
            codes.addEntry("AA", "EDICONSTRUCT");
            codes.addEntry("AB", "DIN (Deutsches Institut fuer Normung)");
            codes.addEntry("AC", "ICS (International Chamber of Shipping)");
            codes.addEntry("AD", "UPU (Union Postale Universelle)");
            codes.addEntry("AE", "United Kingdom ANA (Article Numbering Association)");
            codes.addEntry("AF", "ANSI ASC X12 (American National Standard Institute Accredited Standards Committee X12)");
            codes.addEntry("AG", "US DoD (United States Department of Defense)");
            codes.addEntry("AH", "US Federal Government");
            codes.addEntry("AI", "EDIFICAS");
            codes.addEntry("CC", "CCC (Customs Co-operation Council)");
            codes.addEntry("CE", "CEFIC (Conseil Europeen des Federations de l'Industrie Chimique)");
            codes.addEntry("EC", "EDICON");
            codes.addEntry("ED", "EDIFICE (Electronic industries project)");
            codes.addEntry("EE", "EC + EFTA (European Communities and European Free Trade Association)");
            codes.addEntry("EN", "EAN International");
            codes.addEntry("ER", "UIC (International Union of railways)");
            codes.addEntry("EU", "European Union");
            codes.addEntry("EW", "UN/EDIFACT Working Group (EWG)");
            codes.addEntry("EX", "IECC (International Express Carriers Conference)");
            codes.addEntry("IA", "IATA (International Air Transport Association)");
            codes.addEntry("KE", "KEC (Korea EDIFACT Committee)");
            codes.addEntry("LI", "LIMNET");
            codes.addEntry("OD", "ODETTE (Organization for Data Exchange through Tele-Transmission in Europe)");
            codes.addEntry("RI", "RINET (Reinsurance and Insurance Network)");
            codes.addEntry("RT", "UN/ECE/TRADE/WP.4/GE.1/EDIFACT Rapporteurs' Teams");
            codes.addEntry("UN", "UN/CEFACT");
        } else if (StringUtils2.equalsNullSafe(listName, "Message version number")) {
            // Version codes mix digits and letters. The digit codes come first in character order
            // ("1", "2", "4", "88", "89", "90"), then "D" and "S".
            codes.addEntry("1", "Status 1 version");
            codes.addEntry("2", "Status 2 version");
            codes.addEntry("4", "Service message, version 4");
            codes.addEntry("88", "1988 version");
            codes.addEntry("89", "1989 version");
            codes.addEntry("90", "1990 version");
            codes.addEntry("D", "Draft version/UN/EDIFACT Directory");
            codes.addEntry("S", "Standard version");
        } else if (StringUtils2.equalsNullSafe(listName, "Message release number")) {
            // Release codes are added in character order. So codes starting with "0" come first,
            // then "1" and "2", then the three-character codes starting with "9". A reader
            // expecting chronological order would be misled by that sequence.
            codes.addEntry("00A", "Release 2000 - A");
            codes.addEntry("00B", "Release 2000 - B");
            codes.addEntry("01A", "Release 2001 - A");
            codes.addEntry("01B", "Release 2001 - B");
            codes.addEntry("01C", "Release 2001 - C");
            codes.addEntry("02A", "Release 2002 - A");
            codes.addEntry("02B", "Release 2002 - B");
            codes.addEntry("03A", "Release 2003 - A");
            // "1" sorts after "03A" and before "2" because the first characters '0', '1' and '2'
            // decide the order before length is considered.
            codes.addEntry("1", "First release");
            codes.addEntry("2", "Second release");
            codes.addEntry("902", "Trial release 1990");
            codes.addEntry("911", "Trial release 1991");
            codes.addEntry("912", "Standard release 1991");
            codes.addEntry("921", "Trial release 1992");
            codes.addEntry("932", "Standard release 1993");
            codes.addEntry("93A", "Release 1993 - A");
            codes.addEntry("94A", "Release 1994 - A");
            codes.addEntry("94B", "Release 1994 - B");
            codes.addEntry("95A", "Release 1995 - A");
            codes.addEntry("95B", "Release 1995 - B");
            codes.addEntry("96A", "Release 1996 - A");
            codes.addEntry("96B", "Release 1996 - B");
            codes.addEntry("97A", "Release 1997 - A");
            codes.addEntry("97B", "Release 1997 - B");
            codes.addEntry("98A", "Release 1998 - A");
            codes.addEntry("98B", "Release 1998 - B");
            codes.addEntry("99A", "Release 1999 - A");
            // This is the last release entry, and the EDIFACT loader returns after it. A release
            // code not listed in this branch never reaches codes.
            codes.addEntry("99B", "Release 1999 - B");
        }
    }

    /**
     * Loads the named HL7 code list.
     */
    private static void loadHl7Codes(StringListConstraint codes, String listName) {
        // The HL7 loader applies the same empty-name guard before its two-branch chain. An empty
        // name adds nothing and reports nothing.
        if (StringUtils2.isEmpty(listName)) {
            // do nothing
            return;
        }
        // Only two HL7 list names are recognised: this one and "Trigger Event". Any other name,
        // including the EDIFACT or X12 names, falls through both tests with no effect.
        if (StringUtils2.equalsNullSafe(listName, "Message Code")) {
            // Message codes are three uppercase letters, added in alphabetical order. The
            // description is free text, so the same or similar text can sit beside different
            // codes.
            codes.addEntry("ACK", "General acknowledgment message");
            codes.addEntry("ADR", "ADT response");
            codes.addEntry("ADT", "ADT message");
            codes.addEntry("BAR", "Add/change billing account");
            codes.addEntry("BPS", "Blood product dispense status message");
            codes.addEntry("BRP", "Blood product dispense status acknowledgement message");
            codes.addEntry("BRT", "Blood product transfusion/disposition acknowledgement message");
            codes.addEntry("BTS", "Blood product transfusion/disposition message");
            codes.addEntry("CCF", "Collaborative Care Fetch");
            codes.addEntry("CCI", "Collaborative Care Information");
            codes.addEntry("CCM", "Collaborative Care Message");
            // Three consecutive codes here carry the same description text. A lookup from
            // description to code cannot single one of them out, and only the code string tells
            // them apart.
            codes.addEntry("CCQ", "Collaborative Care Referral");
            codes.addEntry("CCU", "Collaborative Care Referral");
            codes.addEntry("CQU", "Collaborative Care Referral");
            codes.addEntry("CRM", "Clinical study registration message");
            codes.addEntry("CSU", "Unsolicited study data message");
            codes.addEntry("DFT", "Detail financial transactions");
            codes.addEntry("DOC", "Document response");
            codes.addEntry("DSR", "Display response");
            codes.addEntry("EAC", "Automated equipment command message");
            codes.addEntry("EAN", "Automated equipment notification message");
            codes.addEntry("EAR", "Automated equipment response message");
            codes.addEntry("EHC", "Health Care Invoice");
            codes.addEntry("ESR", "Automated equipment status update acknowledgment message");
            codes.addEntry("ESU", "Automated equipment status update message");
            codes.addEntry("INR", "Automated equipment inventory request message");
            codes.addEntry("INU", "Automated equipment inventory update message");
            codes.addEntry("LSR", "Automated equipment log/service request message");
            codes.addEntry("LSU", "Automated equipment log/service update message");
            codes.addEntry("MDM", "Medical document management");
            codes.addEntry("MFD", "Master files delayed application acknowledgment");
            codes.addEntry("MFK", "Master files application acknowledgment");
            codes.addEntry("MFN", "Master files notification");
            codes.addEntry("MFQ", "Master files query");
            codes.addEntry("MFR", "Master files response");
            codes.addEntry("NMD", "Application management data message");
            codes.addEntry("NMQ", "Application management query message");
            codes.addEntry("NMR", "Application management response message");
            codes.addEntry("OMB", "Blood product order message");
            codes.addEntry("OMD", "Dietary order");
            codes.addEntry("OMG", "General clinical order message");
            codes.addEntry("OMI", "Imaging order");
            codes.addEntry("OML", "Laboratory order message");
            codes.addEntry("OMN", "Non-stock requisition order message");
            codes.addEntry("OMP", "Pharmacy/treatment order message");
            codes.addEntry("OMS", "Stock requisition order message");
            codes.addEntry("OPL", "Population/Location-Based Laboratory Order Message");
            codes.addEntry("OPR", "Population/Location-Based Laboratory Order Acknowledgment Message");
            codes.addEntry("OPU", "Unsolicited Population/Location-Based Laboratory Observation Message");
            codes.addEntry("ORA", "Observation Report Acknowledgment");
            codes.addEntry("ORB", "Blood product order acknowledgement message");
            codes.addEntry("ORD", "Dietary order acknowledgment message");
            codes.addEntry("ORF", "Query for results of observation");
            codes.addEntry("ORG", "General clinical order acknowledgment message");
            codes.addEntry("ORI", "Imaging order acknowledgement message");
            codes.addEntry("ORL", "Laboratory acknowledgment message (unsolicited)");
            codes.addEntry("ORM", "Pharmacy/treatment order message");
            codes.addEntry("ORN", "Non-stock requisition - General order acknowledgment message");
            codes.addEntry("ORP", "Pharmacy/treatment order acknowledgment message");
            codes.addEntry("ORR", "General order response message response to any ORM");
            codes.addEntry("ORS", "Stock requisition - Order acknowledgment message");
            codes.addEntry("ORU", "Unsolicited transmission of an observation message");
            codes.addEntry("OSM", "Specimen Shipment Message");
            // Two adjacent codes share a description again. Callers should key on the code, never
            // on the description.
            codes.addEntry("OSQ", "Query response for order status");
            codes.addEntry("OSR", "Query response for order status");
            codes.addEntry("OUL", "Unsolicited laboratory observation message");
            codes.addEntry("PEX", "Product experience message");
            codes.addEntry("PGL", "Patient goal message");
            codes.addEntry("PIN", "Patient insurance information");
            codes.addEntry("PMU", "Add personnel record");
            codes.addEntry("PPG", "Patient pathway message (goal-oriented)");
            codes.addEntry("PPP", "Patient pathway message (problem-oriented)");
            codes.addEntry("PPR", "Patient problem message");
            codes.addEntry("PPT", "Patient pathway goal-oriented response");
            codes.addEntry("PPV", "Patient goal response");
            codes.addEntry("PRR", "Patient problem response");
            codes.addEntry("PTR", "Patient pathway problem-oriented response");
            codes.addEntry("QBP", "Query by parameter");
            codes.addEntry("QCK", "Deferred query");
            codes.addEntry("QCN", "Cancel query");
            codes.addEntry("QRY", "Query, original mode");
            codes.addEntry("QSB", "Create subscription");
            codes.addEntry("QSX", "Cancel subscription/acknowledge message");
            codes.addEntry("QVR", "Query for previous events");
            codes.addEntry("RAR", "Pharmacy/treatment administration information");
            codes.addEntry("RAS", "Pharmacy/treatment administration message");
            codes.addEntry("RCI", "Return clinical information");
            codes.addEntry("RCL", "Return clinical list");
            codes.addEntry("RDE", "Pharmacy/treatment encoded order message");
            codes.addEntry("RDR", "Pharmacy/treatment dispense information");
            codes.addEntry("RDS", "Pharmacy/treatment dispense message");
            codes.addEntry("RDY", "Display based response");
            codes.addEntry("REF", "Patient referral");
            codes.addEntry("RER", "Pharmacy/treatment encoded order information");
            codes.addEntry("RGR", "Pharmacy/treatment dose information");
            codes.addEntry("RGV", "Pharmacy/treatment give message");
            // "ROR" in this list also appears as a code in the Trigger Event list. Separate
            // branches mean the two never meet in one call.
            codes.addEntry("ROR", "Pharmacy/treatment order response");
            codes.addEntry("RPA", "Return patient authorization");
            codes.addEntry("RPI", "Return patient information");
            codes.addEntry("RPL", "Return patient display list");
            codes.addEntry("RPR", "Return patient list");
            codes.addEntry("RQA", "Request patient authorization");
            codes.addEntry("RQC", "Request clinical information");
            codes.addEntry("RQI", "Request patient information");
            codes.addEntry("RQP", "Request patient demographics");
            codes.addEntry("RRA", "Pharmacy/treatment administration acknowledgment message");
            codes.addEntry("RRD", "Pharmacy/treatment dispense acknowledgment message");
            codes.addEntry("RRE", "Pharmacy/treatment encoded order acknowledgment message");
            codes.addEntry("RRG", "Pharmacy/treatment give acknowledgment message");
            codes.addEntry("RRI", "Return referral information");
            codes.addEntry("RSP", "Segment pattern response");
            codes.addEntry("RTB", "Tabular response");
            codes.addEntry("SCN", "Notification of Anti-Microbial Device Cycle Data");
            codes.addEntry("SDN", "Notification of Anti-Microbial Device Data");
            codes.addEntry("SDR", "Sterilization anti-microbial device data request");
            codes.addEntry("SIU", "Schedule information unsolicited");
            codes.addEntry("SLN", "Notification of New Sterilization Lot");
            codes.addEntry("SLR", "Sterilization lot request");
            codes.addEntry("SMD", "Sterilization anti-microbial device cycle data request");
            codes.addEntry("SQM", "Schedule query message");
            codes.addEntry("SQR", "Schedule query response");
            codes.addEntry("SRM", "Schedule request message");
            codes.addEntry("SRR", "Scheduled request response");
            codes.addEntry("SSR", "Specimen status request message");
            codes.addEntry("SSU", "Specimen status update message");
            codes.addEntry("STC", "Notification of Sterilization Configuration");
            codes.addEntry("STI", "Sterilization item request");
            codes.addEntry("SUR", "Summary product experience report");
            codes.addEntry("TBR", "Tabular data response");
            codes.addEntry("TCR", "Automated equipment test code settings request message");
            codes.addEntry("TCU", "Automated equipment test code settings update message");
            codes.addEntry("UDM", "Unsolicited display update message");
            codes.addEntry("VXQ", "Query for vaccination record");
            codes.addEntry("VXR", "Vaccination record response");
            codes.addEntry("VXU", "Unsolicited vaccination record update");
            // This is the last message code. The first branch ends here, and the chain exits
            // without testing "Trigger Event".
            codes.addEntry("VXX", "Response for vaccination query with multiple PID matches");
        } else if (StringUtils2.equalsNullSafe(listName, "Trigger Event")) {
            // ADT/ACK, QRY/ADR
            codes.addEntry("A01", "ADT/ACK - Admit/visit notification");
            // Trigger event codes are a letter followed by two digits. Descriptions begin with the
            // message and acknowledgment pair, then " - " and the event text. Code A19 names a
            // different pair, so that prefix cannot be assumed from the code letter.
            codes.addEntry("A02", "ADT/ACK - Transfer a patient");
            codes.addEntry("A03", "ADT/ACK - Discharge/end visit");
            codes.addEntry("A04", "ADT/ACK - Register a patient");
            codes.addEntry("A05", "ADT/ACK - Pre-admit a patient");
            codes.addEntry("A06", "ADT/ACK - Change an outpatient to an inpatient");
            codes.addEntry("A07", "ADT/ACK - Change an inpatient to an outpatient");
            codes.addEntry("A08", "ADT/ACK - Update patient information");
            codes.addEntry("A09", "ADT/ACK - Patient departing - tracking");
            codes.addEntry("A10", "ADT/ACK - Patient arriving - tracking");
            codes.addEntry("A11", "ADT/ACK - Cancel admit/visit notification");
            codes.addEntry("A12", "ADT/ACK - Cancel transfer");
            codes.addEntry("A13", "ADT/ACK - Cancel discharge/end visit");
            codes.addEntry("A14", "ADT/ACK - Pending admit");
            codes.addEntry("A15", "ADT/ACK - Pending transfer");
            codes.addEntry("A16", "ADT/ACK - Pending discharge");
            codes.addEntry("A17", "ADT/ACK - Swap patients");
            codes.addEntry("A18", "ADT/ACK - Merge patient information");
            codes.addEntry("A19", "QRY/ADR - Patient query");
            codes.addEntry("A20", "ADT/ACK - Bed status update");
            codes.addEntry("A21", "ADT/ACK - Patient goes on a \"leave of absence\"");
            codes.addEntry("A22", "ADT/ACK - Patient returns from a \"leave of absence\"");
            codes.addEntry("A23", "ADT/ACK - Delete a patient record");
            codes.addEntry("A24", "ADT/ACK - Link patient information");
            codes.addEntry("A25", "ADT/ACK - Cancel pending discharge");
            codes.addEntry("A26", "ADT/ACK - Cancel pending transfer");
            codes.addEntry("A27", "ADT/ACK - Cancel pending admit");
            codes.addEntry("A28", "ADT/ACK - Add person information");
            codes.addEntry("A29", "ADT/ACK - Delete person information");
            codes.addEntry("A30", "ADT/ACK - Merge person information");
            codes.addEntry("A31", "ADT/ACK - Update person information");
            codes.addEntry("A32", "ADT/ACK - Cancel patient arriving - tracking");
            codes.addEntry("A33", "ADT/ACK - Cancel patient departing - tracking");
            codes.addEntry("A34", "ADT/ACK - Merge patient information - patient ID only");
            codes.addEntry("A35", "ADT/ACK - Merge patient information - account number only");
            codes.addEntry("A36", "ADT/ACK - Merge patient information - patient ID and account number");
            codes.addEntry("A37", "ADT/ACK - Unlink patient information");
            codes.addEntry("A38", "ADT/ACK - Cancel pre-admit");
            codes.addEntry("A39", "ADT/ACK - Merge person - patient ID");
            codes.addEntry("A40", "ADT/ACK - Merge patient - patient identifier list");
            codes.addEntry("A41", "ADT/ACK - Merge account - patient account number");
            codes.addEntry("A42", "ADT/ACK - Merge visit - visit number");
            codes.addEntry("A43", "ADT/ACK - Move patient information - patient identifier list");
            codes.addEntry("A44", "ADT/ACK - Move account information - patient account number");
            codes.addEntry("A45", "ADT/ACK - Move visit information - visit number");
            codes.addEntry("A46", "ADT/ACK - Change patient ID");
            codes.addEntry("A47", "ADT/ACK - Change patient identifier list");
            codes.addEntry("A48", "ADT/ACK - Change alternate patient ID");
            codes.addEntry("A49", "ADT/ACK - Change patient account number");
            codes.addEntry("A50", "ADT/ACK - Change visit number");
            codes.addEntry("A51", "ADT/ACK - Change alternate visit ID");
            codes.addEntry("A52", "ADT/ACK - Cancel leave of absence for a patient");
            codes.addEntry("A53", "ADT/ACK - Cancel patient returns from a leave of absence");
            codes.addEntry("A54", "ADT/ACK - Change attending doctor");
            codes.addEntry("A55", "ADT/ACK - Cancel change attending doctor");
            codes.addEntry("A60", "ADT/ACK - Update allergy information");
            codes.addEntry("A61", "ADT/ACK - Change consulting doctor");
            codes.addEntry("A62", "ADT/ACK - Cancel change consulting doctor");
            // PMU/ACK
            codes.addEntry("B01", "PMU/ACK - Add personnel record");
            // These codes continue the same letter-plus-two-digits pattern. Each description
            // carries the message pair prefix before the event text.
            codes.addEntry("B02", "PMU/ACK - Update personnel record");
            codes.addEntry("B03", "PMU/ACK - Delete personnel re cord");
            codes.addEntry("B04", "PMU/ACK - Active practicing person");
            codes.addEntry("B05", "PMU/ACK - Deactivate practicing person");
            codes.addEntry("B06", "PMU/ACK - Terminate practicing person");
            codes.addEntry("B07", "PMU/ACK - Grant Certificate/Permission");
            codes.addEntry("B08", "PMU/ACK - Revoke Certificate/Permission");
            // CRM, CSU
            codes.addEntry("C01", "CRM - Register a patient on a clinical trial");
            // The C codes mix two message prefixes within one letter group, so the letter alone
            // does not determine the message type named in the description.
            codes.addEntry("C02", "CRM - Cancel a patient registration on clinical trial (for clerical mistakes only)");
            codes.addEntry("C03", "CRM - Correct/update registration information");
            codes.addEntry("C04", "CRM - Patient has gone off a clinical trial");
            codes.addEntry("C05", "CRM - Patient enters phase of clinical trial");
            codes.addEntry("C06", "CRM - Cancel patient entering a phase (clerical mistake)");
            codes.addEntry("C07", "CRM - Correct/update phase information");
            codes.addEntry("C08", "CRM - Patient has gone off phase of clinical trial");
            codes.addEntry("C09", "CSU - Automated time intervals for reporting, like monthly");
            codes.addEntry("C10", "CSU - Patient completes the clinical trial");
            codes.addEntry("C11", "CSU - Patient completes a phase of the clinical trial");
            codes.addEntry("C12", "CSU - Update/correction of patient order/result information");
            // E01 - E31
            codes.addEntry("E01", "Submit HealthCare Services Invoice");
            // Unlike the groups above, these descriptions carry no message-type prefix. Any caller
            // that splits descriptions on " - " gets no prefix for them.
            codes.addEntry("E02", "Cancel HealthCare Services Invoice");
            codes.addEntry("E03", "HealthCare Services Invoice Status");
            codes.addEntry("E04", "Re-Assess HealthCare Services Invoice Request");
            codes.addEntry("E10", "Edit/Adjudication Results");
            codes.addEntry("E12", "Request Additional Information");
            codes.addEntry("E13", "Additional Information Response");
            codes.addEntry("E15", "Payment/Remittance Advice");
            codes.addEntry("E20", "Submit Authorization Request");
            codes.addEntry("E21", "Cancel Authorization Request");
            codes.addEntry("E22", "Authorization Request Status");
            codes.addEntry("E24", "Authorization Response");
            codes.addEntry("E30", "Submit Health Document related to Authorization Request");
            codes.addEntry("E31", "Cancel Health Document related to Authorization Request");
            // I01 - I22
            codes.addEntry("I01", "RQI/RPI - Request for insurance information");
            // The numbers in this group run without gaps, but the prefix varies from entry to
            // entry, and the last entries have no prefix at all.
            codes.addEntry("I02", "RQI/RPL - Request/receipt of patient selection display list");
            codes.addEntry("I03", "RQI/RPR - Request/receipt of patient selection list");
            codes.addEntry("I04", "RQD/RPI - Request for patient demographic data");
            codes.addEntry("I05", "RQC/RCI - Request for patient clinical information");
            codes.addEntry("I06", "RQC/RCL - Request/receipt of clinical data listing");
            codes.addEntry("I07", "PIN/ACK - Unsolicited insurance information");
            codes.addEntry("I08", "RQA/RPA - Request for treatment authorization information");
            codes.addEntry("I09", "RQA/RPA - Request for modification to an authorization");
            codes.addEntry("I10", "RQA/RPA - Request for resubmission of an authorization");
            codes.addEntry("I11", "RQA/RPA - Request for cancellation of an authorization");
            codes.addEntry("I12", "REF/RRI - Patient referral");
            codes.addEntry("I13", "REF/RRI - Modify patient referral");
            codes.addEntry("I14", "REF/RRI - Cancel patient referral");
            codes.addEntry("I15", "REF/RRI - Request patient referral status");
            codes.addEntry("I16", "Collaborative Care Referral");
            codes.addEntry("I17", "Modify Collaborative Care Referral");
            codes.addEntry("I18", "Cancel Collaborative Care Referral");
            codes.addEntry("I19", "Collaborative Care Query/Collaborative Care Query Update");
            codes.addEntry("I20", "Asynchronous Collaborative Care Update");
            codes.addEntry("I21", "Collaborative Care Message");
            codes.addEntry("I22", "Collaborative Care Fetch / Collaborative Care Information");
            // J01 - J02
            codes.addEntry("J01", "QCN/ACK - Cancel query/acknowledge message");
            // This is a two-entry group. Each description pairs a cancel message with ACK, and the
            // text matches the entries added in the Message Code list.
            codes.addEntry("J02", "QSX/ACK - Cancel subscription/acknowledge message");
            // K11 - K32
            codes.addEntry("K11", "RSP - Segment pattern response in response to QBP^Q11");
            // According to their descriptions, the K codes answer the Q queries added later in
            // this branch; for example, K11 is the response to Q11. The pairing lives only in the
            // text, and nothing here links the entries.
            codes.addEntry("K13", "RTB - Tabular response in response to QBP^Q13");
            codes.addEntry("K15", "RDY - Display response in response to QBP^Q15");
            codes.addEntry("K21", "RSP - Get person demographics response");
            codes.addEntry("K22", "RSP - Find candidates response");
            codes.addEntry("K23", "RSP - Get corresponding identifiers response");
            codes.addEntry("K24", "RSP - Allocate identifiers response");
            codes.addEntry("K25", "RSP - Personnel Information by Segment Response");
            codes.addEntry("K31", "RSP -Dispense History Response");
            codes.addEntry("K32", "Find Candidates including Visit Information Response");
            // M01 - M17
            codes.addEntry("M01", "MFN/MFK - Master file not otherwise specified");
            // Master file events follow; from this point the codes run M01 to M17 in order. M17
            // has no message prefix, unlike the rest of the group.
            codes.addEntry("M02", "MFN/MFK - Master file - staff practitioner");
            codes.addEntry("M03", "MFN/MFK - Master file - test/observation");
            codes.addEntry("M04", "MFN/MFK - Master files charge description");
            codes.addEntry("M05", "MFN/MFK - Patient location master file");
            codes.addEntry("M06", "MFN/MFK - Clinical study with phases and schedules master file");
            codes.addEntry("M07", "MFN/MFK - Clinical study without phases but with schedules master file");
            codes.addEntry("M08", "MFN/MFK - Test/observation (numeric) master file");
            codes.addEntry("M09", "MFN/MFK - Test/observation (categorical) master file");
            codes.addEntry("M10", "MFN/MFK - Test /observation batteries master file");
            codes.addEntry("M11", "MFN/MFK - Test/calculated observations master file");
            codes.addEntry("M12", "MFN/MFK - Master file notification message");
            codes.addEntry("M13", "MFN/MFK - Master file notification - general");
            codes.addEntry("M14", "MFN/MFK - Master file notification - site defined");
            codes.addEntry("M15", "MFN/MFK - Inventory item master file notification");
            codes.addEntry("M16", "MFN/MFK - Master File Notification Inventory Item Enhanced");
            codes.addEntry("M17", "DRG Master File Message");
            // N01 - N02
            codes.addEntry("N01", "NMQ/NMR - Application management query message");
            // The N group is two entries, and each description names its own message pair.
            codes.addEntry("N02", "NMD/ACK - Application management data message (unsolicited)");
            // O01 - O40
            codes.addEntry("O01", "ORM - Order message (also RDE, RDS, RGV, RAS)");
            // The O group is the largest numbered block. Most descriptions name one message code,
            // and odd and even numbers alternate between an order and its acknowledgment.
            codes.addEntry("O02", "ORR - Order response (also RRE, RRD, RRG, RRA)");
            codes.addEntry("O03", "OMD - Diet order");
            codes.addEntry("O04", "ORD - Diet order acknowledgment");
            codes.addEntry("O05", "OMS - Stock requisition order");
            codes.addEntry("O06", "ORS - Stock requisition acknowledgment");
            codes.addEntry("O07", "OMN - Non-stock requisition order");
            codes.addEntry("O08", "ORN - Non-stock requisition acknowledgment");
            codes.addEntry("O09", "OMP - Pharmacy/treatment order");
            codes.addEntry("O10", "ORP - Pharmacy/treatment order acknowledgment");
            codes.addEntry("O11", "RDE - Pharmacy/treatment encoded order");
            codes.addEntry("O12", "RRE - Pharmacy/treatment encoded order acknowledgment");
            codes.addEntry("O13", "RDS - Pharmacy/treatment dispense");
            codes.addEntry("O14", "RRD - Pharmacy/treatment dispense acknowledgment");
            codes.addEntry("O15", "RGV - Pharmacy/treatment give");
            codes.addEntry("O16", "RRG - Pharmacy/treatment give acknowledgment");
            codes.addEntry("O17", "RAS - Pharmacy/treatment administration");
            codes.addEntry("O18", "RRA - Pharmacy/treatment administration acknowledgment");
            codes.addEntry("O19", "OMG - General clinical order");
            codes.addEntry("O20", "ORG/ORL - General clinical order response");
            codes.addEntry("O21", "OML - Laboratory order");
            codes.addEntry("O22", "ORL - General laboratory order response message to any OML");
            codes.addEntry("O23", "OMI - Imaging order");
            codes.addEntry("O24", "ORI - Imaging order response message to any OMI");
            codes.addEntry("O25", "RDE - Pharmacy/treatment refill authorization request");
            codes.addEntry("O26", "RRE - Pharmacy/Treatment Refill Authorization Acknowledgement");
            codes.addEntry("O27", "OMB - Blood product order");
            codes.addEntry("O28", "ORB - Blood product order acknowledgment");
            codes.addEntry("O29", "BPS - Blood product dispense status");
            codes.addEntry("O30", "BRP - Blood product dispense status acknowledgment");
            codes.addEntry("O31", "BTS - Blood product transfusion/disposition");
            codes.addEntry("O32", "BRT - Blood product transfusion/disposition acknowledgment");

            // The blank line above separates no logic, and these calls continue the same branch.
            // The odd/even pairing of order and response goes on up to O38, and the last two
            // entries drop the prefix.
            codes.addEntry("O33", "OML - Laboratory order for multiple orders related to a single specimen");
            codes.addEntry("O34", "ORL - Laboratory order response message to a multiple order related to single specimen OML");
            codes.addEntry("O35", "OML - Laboratory order for multiple orders related to a single container of a specimen");
            codes.addEntry("O36", "ORL - Laboratory order response message to a single container of a specimen OML");
            codes.addEntry("O37", "OPL - Population/Location-Based Laboratory Order Message");
            codes.addEntry("O38", "OPR - Population/Location-Based Laboratory Order Acknowledgment Message");
            codes.addEntry("O39", "Specimen shipment centric laboratory order");
            codes.addEntry("O40", "Specimen Shipment Centric Laboratory Order Acknowledgment Message");
            // P01 - P12
            codes.addEntry("P01", "BAR/ACK - Add patient accounts");
            // The P codes mix billing, financial and product-experience events in one group. The
            // prefix in each description is the only clue to which message each belongs.
            codes.addEntry("P02", "BAR/ACK - Purge patient accounts");
            codes.addEntry("P03", "DFT/ACK - Post detail financial transaction");
            codes.addEntry("P04", "QRY/DSP - Generate bill and A/R statements");
            codes.addEntry("P05", "BAR/ACK - Update account");
            codes.addEntry("P06", "BAR/ACK - End account");
            codes.addEntry("P07", "PEX - Unsolicited initial individual product experience report");
            codes.addEntry("P08", "PEX - Unsolicited update individual product experience report");
            codes.addEntry("P09", "SUR - Summary product experience report");
            codes.addEntry("P10", "BAR/ACK -Transmit Ambulatory Payment Classification(APC)");
            codes.addEntry("P11", "DFT/ACK - Post Detail Financial Transactions - New");
            codes.addEntry("P12", "BAR/ACK - Update Diagnosis/Procedure");
            // PC1 - PCL
            codes.addEntry("PC1", "PPR - PC/ problem add");
            // These codes are "PC" plus one more character. After "PC9" the third character moves
            // on to letters ("PCA" onward), following character order, so they are not two-digit
            // numbers like the other groups.
            codes.addEntry("PC2", "PPR - PC/ problem update");
            codes.addEntry("PC3", "PPR - PC/ problem delete");
            codes.addEntry("PC4", "QRY - PC/ problem query");
            codes.addEntry("PC5", "PRR - PC/ problem response");
            codes.addEntry("PC6", "PGL - PC/ goal add");
            codes.addEntry("PC7", "PGL - PC/ goal update");
            codes.addEntry("PC8", "PGL - PC/ goal delete");
            codes.addEntry("PC9", "QRY - PC/ goal query");
            // From "PCA" the third character is a letter, and the letters run in order through
            // "PCL".
            codes.addEntry("PCA", "PPV - PC/ goal response");
            codes.addEntry("PCB", "PPP - PC/ pathway (problem-oriented) add");
            codes.addEntry("PCC", "PPP - PC/ pathway (problem-oriented) update");
            codes.addEntry("PCD", "PPP - PC/ pathway (problem-oriented) delete");
            codes.addEntry("PCE", "QRY - PC/ pathway (problem-oriented) query");
            codes.addEntry("PCF", "PTR - PC/ pathway (problem-oriented) query response");
            codes.addEntry("PCG", "PPG - PC/ pathway (goal-oriented) add");
            codes.addEntry("PCH", "PPG - PC/ pathway (goal-oriented) update");
            codes.addEntry("PCJ", "PPG - PC/ pathway (goal-oriented) delete");
            codes.addEntry("PCK", "QRY - PC/ pathway (goal-oriented) query");
            codes.addEntry("PCL", "PPT - PC/ pathway (goal-oriented) query response");
            // Q01 - Q32
            codes.addEntry("Q01", "QRY/DSR - Query sent for immediate response");
            // The Q codes skip some numbers; only the codes listed here are added. Several
            // descriptions start with QBP, and per their text they pair with the K responses added
            // earlier.
            codes.addEntry("Q02", "QRY/QCK - Query sent for deferred response");
            codes.addEntry("Q03", "DSR/ACK - Deferred response to a query");
            codes.addEntry("Q05", "UDM/ACK - Unsolicited display update message");
            codes.addEntry("Q06", "OSQ/OSR - Query for order status");
            codes.addEntry("Q11", "QBP - Query by parameter requesting an RSP segment pattern response");
            codes.addEntry("Q13", "QBP - Query by parameter requesting an RTB - tabular response");
            codes.addEntry("Q15", "QBP - Query by parameter requesting an RDY display response");
            codes.addEntry("Q16", "QSB - Create subscription");
            codes.addEntry("Q17", "QVR - Query for previous events");
            codes.addEntry("Q21", "QBP - Get person demographics");
            codes.addEntry("Q22", "QBP - Find candidates");
            codes.addEntry("Q23", "QBP - Get corresponding identifiers");
            codes.addEntry("Q24", "QBP - Allocate identifiers");
            codes.addEntry("Q25", "QBP - Personnel Information by Segment Query");
            codes.addEntry("Q26", "ROR - Pharmacy/treatment order response");
            codes.addEntry("Q27", "RAR - Pharmacy/treatment administration information");
            codes.addEntry("Q28", "RDR - Pharmacy/treatment dispense information");
            codes.addEntry("Q29", "RER - Pharmacy/treatment encoded order information");
            codes.addEntry("Q30", "RGR - Pharmacy/treatment dose information");
            codes.addEntry("Q31", "QBP Query Dispense history");
            codes.addEntry("Q32", "Find Candidates including Visit Information");
            // R01 - R33
            codes.addEntry("R01", "ORU/ACK - Unsolicited transmission of an observation message");
            // The R numbering has gaps as well. Each entry is added as written, and the only order
            // rule is rising code order.
            codes.addEntry("R02", "QRY - Query for results of observation");
            codes.addEntry("R04", "ORF - Response to query; transmission of requested observation");
            codes.addEntry("R21", "OUL - Unsolicited laboratory observation");
            codes.addEntry("R22", "OUL - Unsolicited Specimen Oriented Observation Message");
            codes.addEntry("R23", "OUL - Unsolicited Specimen Container Oriented Observation Message");
            codes.addEntry("R24", "OUL - Unsolicited Order Oriented Observation Message");
            codes.addEntry("R25", "OPU - Unsolicited Population/Location-Based Laboratory Observation Message");
            codes.addEntry("R26", "OSM - Unsolicited Specimen Shipment Manifest Message");
            codes.addEntry("R30", "ORU - Unsolicited Point-Of-Care Observation Message Without Existing Order - Place An Order");
            codes.addEntry("R31", "ORU - Unsolicited New Point-Of-Care Observation Message - Search For An Order");
            codes.addEntry("R32", "ORU - Unsolicited Pre-Ordered Point-Of-Care Observation");
            codes.addEntry("R33", "ORA - Observation Report Acknowledgement");
            // This code is three letters rather than a letter and two digits. It also appears in
            // the Message Code list, and is added here as part of the R block.
            codes.addEntry("ROR", "ROR - Pharmacy prescription order query response");
            // S01 - S37
            codes.addEntry("S01", "SRM/SRR - Request new appointment booking");
            // The S codes run without gaps. The first group of requests pairs SRM with SRR, and
            // later entries pair other messages, so the prefix shifts within the group.
            codes.addEntry("S02", "SRM/SRR - Request appointment rescheduling");
            codes.addEntry("S03", "SRM/SRR - Request appointment modification");
            codes.addEntry("S04", "SRM/SRR - Request appointment cancellation");
            codes.addEntry("S05", "SRM/SRR - Request appointment discontinuation");
            codes.addEntry("S06", "SRM/SRR - Request appointment deletion");
            codes.addEntry("S07", "SRM/SRR - Request addition of service/resource on appointment");
            codes.addEntry("S08", "SRM/SRR - Request modification of service/resource on appointment");
            codes.addEntry("S09", "SRM/SRR - Request cancellation of service/resource on appointment");
            codes.addEntry("S10", "SRM/SRR - Request discontinuation of service/resource on appointment");
            codes.addEntry("S11", "SRM/SRR - Request deletion of service/resource on appointment");
            codes.addEntry("S12", "SIU/ACK - Notification of new appointment booking");
            codes.addEntry("S13", "SIU/ACK - Notification of appointment rescheduling");
            codes.addEntry("S14", "SIU/ACK - Notification of appointment modification");
            codes.addEntry("S15", "SIU/ACK - Notification of appointment cancellation");
            codes.addEntry("S16", "SIU/ACK - Notification of appointment discontinuation");
            codes.addEntry("S17", "SIU/ACK - Notification of appointment deletion");
            codes.addEntry("S18", "SIU/ACK - Notification of addition of service/resource on appointment");
            codes.addEntry("S19", "SIU/ACK - Notification of modification of service/resource on appointment");
            codes.addEntry("S20", "SIU/ACK - Notification of cancellation of service/resource on appointment");
            codes.addEntry("S21", "SIU/ACK - Notification of discontinuation of service/resource on appointment");
            codes.addEntry("S22", "SIU/ACK - Notification of deletion of service/resource on appointment");
            codes.addEntry("S23", "SIU/ACK - Notification of blocked schedule time slot(s)");
            codes.addEntry("S24", "SIU/ACK - Notification of opened (\"unblocked\") schedule time slot(s)");
            codes.addEntry("S25", "SQM/SQR - Schedule query message and response");
            codes.addEntry("S26", "SIU/ACK Notification that patient did not show up for schedule appointment");
            codes.addEntry("S27", "SIU/ACK - Broadcast Notification of Scheduled Appointments");
            // The sterilization entries start here. Their descriptions name response messages that
            // are not codes in the Message Code list above, so the two lists are not cross-checked
            // against each other.
            codes.addEntry("S28", "SLR/SLS - Request new sterilization lot");
            codes.addEntry("S29", "SLR/SLS - Request Sterilization lot deletion");
            codes.addEntry("S30", "STI/STS - Request item");
            codes.addEntry("S31", "SDR/SDS - Request anti-microbial device data");
            codes.addEntry("S32", "SMD/SMS - Request anti-microbial device cycle data");
            codes.addEntry("S33", "STC/ACK - Notification of sterilization configuration");
            codes.addEntry("S34", "SLN/ACK - Notification of sterilization lot");
            codes.addEntry("S35", "SLN/ACK - Notification of sterilization lot deletion");
            codes.addEntry("S36", "SDN/ACK - Notification of anti-microbial device data");
            codes.addEntry("S37", "SCN/ACK - Notification of anti-microbial device cycle data");
            // T01 - T12
            codes.addEntry("T01", "MDM/ACK - Original document notification");
            // Document management events use one message pair up to T11. T12 names a query pair
            // instead.
            codes.addEntry("T02", "MDM/ACK - Original document notification and content");
            codes.addEntry("T03", "MDM/ACK - Document status change notification");
            codes.addEntry("T04", "MDM/ACK - Document status change notification and content");
            codes.addEntry("T05", "MDM/ACK - Document addendum notification");
            codes.addEntry("T06", "MDM/ACK - Document addendum notification and content");
            codes.addEntry("T07", "MDM/ACK - Document edit notification");
            codes.addEntry("T08", "MDM/ACK - Document edit notification and content");
            codes.addEntry("T09", "MDM/ACK - Document replacement notification");
            codes.addEntry("T10", "MDM/ACK - Document replacement notification and content");
            codes.addEntry("T11", "MDM/ACK - Document cancel notification");
            codes.addEntry("T12", "QRY/DOC - Document query");
            // U01 - U13
            codes.addEntry("U01", "ESU/ACK - Automated equipment status update");
            // Each automated equipment event names its own message pair, which is added in the
            // same order as the matching codes in the Message Code list.
            codes.addEntry("U02", "ESR/ACK - Automated equipment status request");
            codes.addEntry("U03", "SSU/ACK - Specimen status update");
            codes.addEntry("U04", "SSR/ACK - specimen status request");
            codes.addEntry("U05", "INU/ACK - Automated equipment inventory update");
            codes.addEntry("U06", "INR/ACK - Automated equipment inventory request");
            codes.addEntry("U07", "EAC/ACK - Automated equipment command");
            codes.addEntry("U08", "EAR/ACK - Automated equipment response");
            codes.addEntry("U09", "EAN/ACK - Automated equipment notification");
            codes.addEntry("U10", "TCU/ACK - Automated equipment test code settings update");
            codes.addEntry("U11", "TCR/ACK - Automated equipment test code settings request");
            codes.addEntry("U12", "LSU/ACK - Automated equipment log/service update");
            codes.addEntry("U13", "LSR/ACK - Automated equipment log/service request");
            // V01 - V04
            codes.addEntry("V01", "VXQ - Query for vaccination record");
            // The four vaccination events each name a single message code. The order follows the
            // event number rather than the message name.
            codes.addEntry("V02", "VXX - Response to vaccination query returning multiple PID matches");
            codes.addEntry("V03", "VXR - Vaccination record response");
            codes.addEntry("V04", "VXU - Unsolicited vaccination record update");
            // W01 - W02
            codes.addEntry("W01", "ORU - Waveform result, unsolicited transmission of requested information");
            // The W group has only two entries, and each description names the waveform message
            // involved.
            codes.addEntry("W02", "QRF - Waveform result, response to query");
            // Z73 - Z99
            codes.addEntry("Z73", "");
            // From here to Z99 each code is added with an empty description string. Only the code
            // text distinguishes these entries for any caller that reads them.
            codes.addEntry("Z74", "");
            codes.addEntry("Z75", "");
            codes.addEntry("Z76", "");
            codes.addEntry("Z77", "");
            codes.addEntry("Z78", "");
            codes.addEntry("Z79", "");
            codes.addEntry("Z80", "");
            codes.addEntry("Z81", "");
            codes.addEntry("Z82", "");
            codes.addEntry("Z83", "");
            codes.addEntry("Z84", "");
            codes.addEntry("Z85", "");
            codes.addEntry("Z86", "");
            codes.addEntry("Z87", "");
            codes.addEntry("Z88", "");
            codes.addEntry("Z89", "");
            codes.addEntry("Z90", "");
            codes.addEntry("Z91", "");
            codes.addEntry("Z92", "");
            codes.addEntry("Z93", "");
            codes.addEntry("Z94", "");
            codes.addEntry("Z95", "");
            codes.addEntry("Z96", "");
            codes.addEntry("Z97", "");
            codes.addEntry("Z98", "");
            // This is the last entry of the longest branch. The method returns after it, so the
            // whole Trigger Event list is added in one call, with no way to ask for a single
            // group.
            codes.addEntry("Z99", "");
        }
    }

}
