<%@ taglib uri="http://com.cj/image" prefix="img" %>
<html>
<body>
<h1>com.cj.image example</h1>

<h2>getSize</h2>
<img:getSize sourceFile="sample.jpg" idWidth="w" idHeight="h"/>
<p>sample.jpg is <%= w %> x <%= h %></p>
<img src="sample.jpg">

<h2>convertImage: width 160, keepRatio, rotated 15 degrees</h2>
<img:convertImage sourceFile="sample.jpg" targetFile="out/converted.jpg" width="160" keepRatio="true" angle="15"/>
<img src="out/converted.jpg">

<h2>cropImage: 100 x 100 from the centre</h2>
<img:cropImage sourceFile="sample.jpg" targetFile="out/cropped.jpg" width="100" height="100"/>
<img src="out/cropped.jpg">

<h2>batch of two convertImage tags</h2>
<img:batch>
	<img:convertImage sourceFile="sample.jpg" targetFile="out/batch/small.jpg" width="80" height="60"/>
	<img:convertImage sourceFile="sample.jpg" targetFile="out/batch/tall.jpg" width="120" height="200"/>
</img:batch>
<img src="out/batch/small.jpg">
<img src="out/batch/tall.jpg">
</body>
</html>
