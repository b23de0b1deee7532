<?xml version="1.0" encoding="UTF-8"?>
<!-- Stand-in generator of user code: the real-time actions of a class design (src/<class>/RealTime/RealTimeActions.cpp),
     each to be written by the user. The file is made once; actions added to the design later are declared in the
     generated header and are to be added here. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>
	<xsl:param name="name"/>

	<xsl:template match="/equipment-model">
		<xsl:text>// The real-time actions of the class </xsl:text><xsl:value-of select="$name"/><xsl:text>: yours to write.
// Written once by the synchronization; an action added to the design later is declared in
// generated/cpp/</xsl:text><xsl:value-of select="$name"/><xsl:text>/GeneratedCode/</xsl:text><xsl:value-of select="$name"/><xsl:text>.h and is to be defined here.
#include "</xsl:text><xsl:value-of select="concat($name, '/GeneratedCode/', $name)"/><xsl:text>.h"

namespace </xsl:text><xsl:value-of select="$name"/><xsl:text>
{
</xsl:text>
		<xsl:for-each select="actions/rt-action">
			<xsl:text>void </xsl:text><xsl:value-of select="@name"/><xsl:text>(Device&amp; device)
{
	// what the action does
}

</xsl:text>
		</xsl:for-each>
		<xsl:text>}
</xsl:text>
	</xsl:template>
</xsl:stylesheet>
