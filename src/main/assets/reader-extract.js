(function () {
  var article = null;
  try {
    article = new Readability(document.cloneNode(true)).parse();
  } catch (e) {
    article = null;
  }
  return {
    payload: {
      url: document.location.href,
      document: article && {
        title: article.title,
        byline: article.byline,
        content: article.content,
        excerpt: article.excerpt,
        siteName: article.siteName,
        length: article.length
      }
    }
  };
})();
