<?xml version="1.0" encoding="UTF-8"?>
<!-- Merge: the first model's XMI root and header, with the XMI.content children of every
     model listed in ___sources___.xml, first model first. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/XMI">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:copy-of select="XMI.header"/>
      <XMI.content>
        <xsl:copy-of select="XMI.content/node()"/>
        <xsl:for-each select="document('___sources___.xml')/data/input/model[position() &gt; 1]">
          <xsl:copy-of select="document(@filename)/XMI/XMI.content/node()"/>
        </xsl:for-each>
      </XMI.content>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
