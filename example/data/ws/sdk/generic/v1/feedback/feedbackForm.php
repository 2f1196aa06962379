<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width"><title>Feedback</title>
<script>
function forceAlert() { document.getElementById('status').textContent = 'Notifications refreshed.'; }
</script></head>
<body>
<form onsubmit="Android.close(); return false;">
<p>What do you think of the game?</p>
<textarea name="msg" rows="4" cols="30"></textarea>
<p><button type="submit">Send</button> <button type="button" onclick="Android.refresh()">Refresh</button></p>
<p id="status"></p>
</form>
</body></html>
