<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in generator of user code: the Makefile of a class or deploy-unit project, made once. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:param name="name"/>

	<xsl:template match="/">
		<xsl:text># Makefile of the project </xsl:text><xsl:value-of select="$name"/><xsl:text>, written once by the synchronization: yours to extend
# (CXXFLAGS, LDLIBS...). Its generated settings include the framework's make include: make [CPU=cpu] all | clean
include generated/cpp/</xsl:text><xsl:value-of select="$name"/><xsl:text>/GeneratedCode/Make.generated
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
