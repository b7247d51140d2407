<?xml version="1.0" encoding="UTF-8"?>
<!-- Renders an HL7 CDA document (a C-CDA / Blue Button XML record) as plain HTML:
     document title, patient, then each section's title and its narrative block. -->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:n1="urn:hl7-org:v3"
    exclude-result-prefixes="n1">

    <xsl:output method="html" encoding="UTF-8" indent="yes"/>

    <xsl:template match="/">
        <html>
            <head>
                <meta name="viewport" content="width=device-width, initial-scale=1"/>
                <title><xsl:value-of select="n1:ClinicalDocument/n1:title"/></title>
                <style>
                    body { font-family: sans-serif; font-size: 14px; margin: 8px; }
                    h1 { font-size: 18px; color: #1F4E9A; }
                    h2 { font-size: 16px; color: #1F4E9A; border-bottom: 1px solid #BDBDBD; }
                    table { border-collapse: collapse; width: 100%; }
                    th, td { border: 1px solid #BDBDBD; padding: 4px; text-align: left; vertical-align: top; }
                    th { background: #E0E0E0; }
                </style>
            </head>
            <body>
                <xsl:apply-templates select="n1:ClinicalDocument"/>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="n1:ClinicalDocument">
        <h1><xsl:value-of select="n1:title"/></h1>
        <xsl:for-each select="n1:recordTarget/n1:patientRole">
            <p>
                <b>Patient: </b>
                <xsl:apply-templates select="n1:patient/n1:name[1]"/>
                <xsl:if test="n1:patient/n1:birthTime/@value">
                    <br/><b>Date of birth: </b>
                    <xsl:call-template name="date">
                        <xsl:with-param name="v" select="n1:patient/n1:birthTime/@value"/>
                    </xsl:call-template>
                </xsl:if>
            </p>
        </xsl:for-each>
        <xsl:if test="n1:effectiveTime/@value">
            <p><b>Created: </b>
                <xsl:call-template name="date">
                    <xsl:with-param name="v" select="n1:effectiveTime/@value"/>
                </xsl:call-template>
            </p>
        </xsl:if>
        <xsl:for-each select="n1:component/n1:structuredBody/n1:component/n1:section">
            <xsl:call-template name="section"/>
        </xsl:for-each>
    </xsl:template>

    <xsl:template name="section">
        <h2><xsl:value-of select="n1:title"/></h2>
        <xsl:apply-templates select="n1:text"/>
        <xsl:for-each select="n1:component/n1:section">
            <xsl:call-template name="section"/>
        </xsl:for-each>
    </xsl:template>

    <xsl:template match="n1:name">
        <xsl:for-each select="n1:given">
            <xsl:value-of select="."/><xsl:text> </xsl:text>
        </xsl:for-each>
        <xsl:value-of select="n1:family"/>
        <xsl:if test="not(n1:given) and not(n1:family)"><xsl:value-of select="."/></xsl:if>
    </xsl:template>

    <!-- yyyyMMdd... as yyyy-MM-dd -->
    <xsl:template name="date">
        <xsl:param name="v"/>
        <xsl:choose>
            <xsl:when test="string-length($v) &gt;= 8">
                <xsl:value-of select="concat(substring($v, 1, 4), '-', substring($v, 5, 2), '-', substring($v, 7, 2))"/>
            </xsl:when>
            <xsl:otherwise><xsl:value-of select="$v"/></xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- narrative block -->
    <xsl:template match="n1:text"><div><xsl:apply-templates/></div></xsl:template>
    <xsl:template match="n1:paragraph"><p><xsl:apply-templates/></p></xsl:template>
    <xsl:template match="n1:content"><span><xsl:apply-templates/></span></xsl:template>
    <xsl:template match="n1:br"><br/></xsl:template>
    <xsl:template match="n1:caption"><b><xsl:apply-templates/></b><br/></xsl:template>
    <xsl:template match="n1:list[@listType='ordered']"><ol><xsl:apply-templates/></ol></xsl:template>
    <xsl:template match="n1:list"><ul><xsl:apply-templates/></ul></xsl:template>
    <xsl:template match="n1:item"><li><xsl:apply-templates/></li></xsl:template>
    <xsl:template match="n1:table"><table><xsl:apply-templates/></table></xsl:template>
    <xsl:template match="n1:thead"><thead><xsl:apply-templates/></thead></xsl:template>
    <xsl:template match="n1:tbody"><tbody><xsl:apply-templates/></tbody></xsl:template>
    <xsl:template match="n1:tfoot"><tfoot><xsl:apply-templates/></tfoot></xsl:template>
    <xsl:template match="n1:tr"><tr><xsl:apply-templates/></tr></xsl:template>
    <xsl:template match="n1:th"><th><xsl:apply-templates/></th></xsl:template>
    <xsl:template match="n1:td"><td><xsl:apply-templates/></td></xsl:template>
    <xsl:template match="n1:sup"><sup><xsl:apply-templates/></sup></xsl:template>
    <xsl:template match="n1:sub"><sub><xsl:apply-templates/></sub></xsl:template>
    <xsl:template match="n1:footnote"><small><xsl:apply-templates/></small></xsl:template>
    <xsl:template match="n1:linkHtml">
        <a href="{@href}"><xsl:apply-templates/></a>
    </xsl:template>
    <!-- images and footnote marks are left out; any other element shows its text (built-in rule) -->
    <xsl:template match="n1:renderMultiMedia|n1:footnoteRef"/>
</xsl:stylesheet>
