<?xml version="1.0" encoding="UTF-8"?>
<!-- Relink: copies the document, turning href="file#id" into xmi.idref="id" where id is the
     xmi.id of an element in the document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:key name="id" match="*[@xmi.id]" use="@xmi.id"/>

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@href[key('id', substring-after(., '#'))]">
    <xsl:attribute name="xmi.idref">
      <xsl:value-of select="substring-after(., '#')"/>
    </xsl:attribute>
  </xsl:template>
</xsl:stylesheet>
