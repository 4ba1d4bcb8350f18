<%@ page contentType="image/jpeg" %>
<%@ taglib uri="http://com.cj/image" prefix="img" %>
<img:convertImage sourceFile="sample.jpg" width="200" height="100"/>
