<?xml version="1.0" encoding="UTF-8"?>
<!-- Link report: the models in the document and every href link, resolved where its id is the
     xmi.id of an element in the document. Plain HTML for Swing's JEditorPane. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:key name="id" match="*[@xmi.id]" use="@xmi.id"/>

  <xsl:template match="/">
    <xsl:variable name="links" select="//*[@href]"/>
    <xsl:variable name="resolved" select="$links[key('id', substring-after(@href, '#'))]"/>
    <html>
      <head>
        <title>Link report</title>
      </head>
      <body>
        <h1>Link report</h1>
        <h2>Models</h2>
        <table border="1">
          <tr><th>Model</th><th>Elements</th></tr>
          <xsl:for-each select="//*[local-name() = 'Model']">
            <tr>
              <td><xsl:value-of select="@name"/></td>
              <td><xsl:value-of select="count(.//*[@xmi.id])"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <h2>Links</h2>
        <table border="1">
          <tr><th>Element</th><th>Link</th><th>Target</th><th>State</th></tr>
          <xsl:for-each select="$links">
            <xsl:variable name="target" select="key('id', substring-after(@href, '#'))"/>
            <tr>
              <td><xsl:value-of select="ancestor::*[@name][1]/@name"/></td>
              <td><xsl:value-of select="@href"/></td>
              <td><xsl:value-of select="$target/@name"/></td>
              <td>
                <xsl:choose>
                  <xsl:when test="$target">resolved</xsl:when>
                  <xsl:otherwise>unresolved</xsl:otherwise>
                </xsl:choose>
              </td>
            </tr>
          </xsl:for-each>
        </table>
        <p>Resolved: <xsl:value-of select="count($resolved)"/>, unresolved: <xsl:value-of select="count($links) - count($resolved)"/></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
