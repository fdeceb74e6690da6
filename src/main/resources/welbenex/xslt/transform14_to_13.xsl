<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts XMI 1.2 / UML 1.4 to XMI 1.1 / UML 1.3; everything else is copied as it is. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:UML14="org.omg.xmi.namespace.UML" xmlns:UML="href://org.omg/UML/1.3"
    exclude-result-prefixes="UML14">
  <xsl:key name="id" match="*[@xmi.id]" use="@xmi.id"/>

  <xsl:template match="@*|text()|comment()|processing-instruction()">
    <xsl:copy/>
  </xsl:template>

  <xsl:template match="*">
    <xsl:element name="{name()}" namespace="{namespace-uri()}">
      <xsl:copy-of select="namespace::*[. != 'org.omg.xmi.namespace.UML']"/>
      <xsl:apply-templates select="@*|node()"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="/XMI">
    <XMI xmi.version="1.1">
      <xsl:copy-of select="namespace::*[. != 'org.omg.xmi.namespace.UML']"/>
      <xsl:apply-templates select="@*[name() != 'xmi.version']|node()"/>
    </XMI>
  </xsl:template>

  <xsl:template match="XMI.metamodel/@xmi.version">
    <xsl:attribute name="xmi.version">1.3</xsl:attribute>
  </xsl:template>

  <xsl:template match="UML14:*">
    <xsl:element name="UML:{local-name()}" namespace="href://org.omg/UML/1.3">
      <xsl:apply-templates select="@*|node()"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="UML14:AssociationEnd.participant">
    <UML:AssociationEnd.type>
      <xsl:apply-templates select="@*|node()"/>
    </UML:AssociationEnd.type>
  </xsl:template>

  <xsl:template match="UML14:TaggedValue[UML14:TaggedValue.type]">
    <xsl:variable name="definition" select="UML14:TaggedValue.type/UML14:TagDefinition"/>
    <UML:TaggedValue>
      <xsl:apply-templates select="@*"/>
      <xsl:attribute name="tag">
        <xsl:value-of select="(key('id', $definition/@xmi.idref) | $definition)/@name"/>
      </xsl:attribute>
      <xsl:attribute name="value">
        <xsl:value-of select="UML14:TaggedValue.dataValue"/>
      </xsl:attribute>
    </UML:TaggedValue>
  </xsl:template>
</xsl:stylesheet>
